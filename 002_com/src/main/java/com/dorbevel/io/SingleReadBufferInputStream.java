/*
 * Buffers an input stream, where buffer[pos .. bufferLength) holds the bytes not yet returned.
 * When that window is empty, readChunk refills it with a single read of up to buffer.length bytes.
 * The bulk read loops over refills until the request is met or the stream ends, while the
 * single-byte read serves one byte per call.
 */
package com.dorbevel.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements a buffered inputstream from a specific inputstream that does
 * only ONE read from the underlying inputstream per most read() calls.
 *
 * The read(byte[],int,int) calls will base their full amount of read calls
 * on this.
 *
 */
public class SingleReadBufferInputStream extends FilterInputStream
{
  protected byte[] buffer;
  /**
   * Count of valid bytes in buffer. After the end of stream it is -1.
   */
  protected int bufferLength;
  protected int pos;

  public SingleReadBufferInputStream (InputStream in)
  {
    super (in);
	  buffer = new byte[4096]; 
  }

  public SingleReadBufferInputStream (InputStream in, byte[] buffer)
  {
    super (in);
    pos = 0;
    // The caller's array is used directly, and its length sets the size of each refill.
    this.buffer = buffer;
  }
  
  public int read ()
    throws IOException
  {
    try
    {
      for (;;)
      {
        if (pos < bufferLength)
          return (char)buffer[pos++] & 0x000000FF;

        // Only -1 from the underlying stream ends this. A zero-byte refill just loops again.
        if (!readChunk())
          return -1;
      }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new RuntimeException ("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(4)");
    }
  }

  public int read (byte[] data)
    throws IOException
  {
    return read (data, 0, data.length);
  }

  /**
   * Blocks until len bytes are copied. At the end of stream it returns the partial count, or -1 if
   * nothing was copied. For example, len 100 with 30 bytes buffered copies those 30, refills, then
   * copies 70.
   */
  public int read (byte[] data, int offset, int len)
    throws IOException
  {
    try
    {
      int bytesRead = 0;
      while (len > bytesRead)
      {
        while (pos >= bufferLength)
        {
          if (!readChunk())                  
            return (bytesRead > 0) ? bytesRead : -1;    				
        }
      
        if (len - bytesRead > bufferLength - pos)
        {
          try
          {
            System.arraycopy (buffer, pos, data, offset + bytesRead, bufferLength - pos);
          }
          catch (ArrayIndexOutOfBoundsException e)
          {
            throw new RuntimeException ("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(1)");
          }
          bytesRead += (bufferLength-pos);
          pos = bufferLength;
        }
        else
        {
          try
          {
            System.arraycopy (buffer, pos, data, offset + bytesRead, len - bytesRead);          
          }
          catch (ArrayIndexOutOfBoundsException e)
          {
            throw new RuntimeException ("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(2)");
          }
          pos += (len - bytesRead);
          bytesRead = len; 
        }
      }
    
      return len;
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new RuntimeException ("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(3)");
    }
  }

  protected boolean readChunk ()
    throws IOException
  {
    pos = 0;
    // Resetting pos to 0 with bufferLength at -1 after the end of stream keeps the empty-window
    // check true, so later calls try the underlying stream again.
    return ((bufferLength = in.read (buffer, 0, buffer.length)) >= 0);	
  }
}
