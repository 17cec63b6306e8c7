package com.dorbevel.server.administration;

import java.io.Serializable;

/**
 * Bytes of a class or jar sent to a remote client, with their modification time; null data tells
 * the client its copy is current.
 */
public class RemoteData implements Serializable
{
  private final byte[] data;
  private final long lastModified;

  /**
   * The array is kept, not copied, so later changes to it show in getData.
   */
  public RemoteData(byte[] data, long lastModified)
  {
    this.data = data;
    this.lastModified = lastModified;
  }

  public byte[] getData()
  {
    return data;
  }

  public long getLastModified()
  {
    return lastModified;
  }
}
