/*
 * Interns byte strings: the first request for a content stores a private copy, and later requests
 * with equal bytes get that same copy back until flushInstances empties the map.
 */
package com.dorbevel.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares one ByteString instance per distinct content, so equal paths and names are held once.
 */
public class ByteStringCache
{
  private final Map instances = new HashMap();

  public synchronized ByteString getByteString(ByteString value)
  {
    ByteString cached = (ByteString)instances.get(value);
    if (cached == null)
    {
      // The clone is stored rather than the argument, because the argument may be a window on a
      // caller's array that can later change and so corrupt the map key.
      cached = (ByteString)value.clone();
      instances.put(cached, cached);
    }
    return cached;
  }

  public ByteString getByteString(String value)
  {
    return getByteString(new ByteString(value));
  }

  public ByteString getByteString(byte[] value)
  {
    return getByteString(new ByteString(value));
  }

  public ByteString getByteString(byte[] data, int offset, int length)
  {
    return getByteString(new ByteString(data, offset, length));
  }

  public synchronized void flushInstances()
  {
    instances.clear();
  }
}
