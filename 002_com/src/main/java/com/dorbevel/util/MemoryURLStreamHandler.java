/*
 * Opens URL connections whose content is a fixed range of a byte array, whatever the URL. It keeps
 * the array it is given, so later changes to those bytes show in later reads.
 */
package com.dorbevel.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Serves a URL's content from bytes held in memory.
 */
public class MemoryURLStreamHandler extends URLStreamHandler
{
  private final byte[] data;
  private final int offset;
  private final int length;

  public MemoryURLStreamHandler(byte[] data)
  {
    this(data, 0, data.length);
  }

  public MemoryURLStreamHandler(byte[] data, int offset, int length)
  {
    this.data = data;
    this.offset = offset;
    this.length = length;
  }

  protected URLConnection openConnection(URL url)
  {
    return new URLConnection(url)
    {
      public void connect()
      {
        connected = true;
      }

      public InputStream getInputStream()
      {
        // Each call gives a fresh stream starting at offset, so the content can be read more than
        // once.
        return new ByteArrayInputStream(data, offset, length);
      }

      public int getContentLength()
      {
        return length;
      }
    };
  }
}
