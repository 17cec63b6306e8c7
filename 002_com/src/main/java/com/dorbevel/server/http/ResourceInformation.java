package com.dorbevel.server.http;

/**
 * A resource of an archived web-app cached in memory as a slice of the archive's bytes, with its
 * prepared headers. Bit 1 of flags marks the entry as used since the last cache sweep.
 */
public class ResourceInformation
{
  public long modifiedDate;
  /**
   * The content is data from offset to offset + length. data may hold the whole archive, so
   * data.length says nothing about this resource.
   */
  public byte[] data;
  public int offset;
  public int length;
  public byte[] lastModifiedHeader;
  public byte[] contentLengthHeader;
  public byte[] eTagHeader;
  public byte[] eTag;
  public int flags;

  public ResourceInformation(long modifiedDate, byte[] data, int offset, int length, byte[] lastModifiedHeader,
                             byte[] contentLengthHeader, byte[] eTagHeader, byte[] eTag)
  {
    this.modifiedDate = modifiedDate;
    this.data = data;
    this.offset = offset;
    this.length = length;
    this.lastModifiedHeader = lastModifiedHeader;
    this.contentLengthHeader = contentLengthHeader;
    this.eTagHeader = eTagHeader;
    this.eTag = eTag;
  }
}
