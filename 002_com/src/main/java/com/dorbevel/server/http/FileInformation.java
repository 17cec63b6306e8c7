package com.dorbevel.server.http;

import java.io.File;

/**
 * A small static file cached in memory with its prepared headers. Bit 1 of flags marks the entry
 * as used since the last cache sweep.
 */
public class FileInformation
{
  public long modifiedDate;
  public byte[] data;
  public byte[] lastModifiedHeader;
  public byte[] contentLengthHeader;
  public byte[] eTagHeader;
  public byte[] eTag;
  public File file;
  /** Seconds until the file expires at the client, -1 for never, 0 for no Expires header. */
  public int expires;
  public long lastModifiedCheckExpires;
  public int flags;

  public FileInformation(long modifiedDate, byte[] data, byte[] lastModifiedHeader, byte[] contentLengthHeader,
                         byte[] eTagHeader, byte[] eTag, File file, int expires)
  {
    this.modifiedDate = modifiedDate;
    this.data = data;
    this.lastModifiedHeader = lastModifiedHeader;
    this.contentLengthHeader = contentLengthHeader;
    this.eTagHeader = eTagHeader;
    this.eTag = eTag;
    this.file = file;
    this.expires = expires;
    // The expiry check starts at HttpDateFormat's cached current time, not
    // System.currentTimeMillis, so it follows the same clock as the date headers.
    this.lastModifiedCheckExpires = HttpDateFormat.currentTimeLong;
  }
}
