/*
 * Decodes a stream of base64 frames into plain bytes. Each frame starts with one byte whose value
 * minus 'A' gives a header length. That many header chars decode to a 4-byte little-endian payload
 * length, and the payload text is base64-decoded into decBuf. Reads are served from decBuf and
 * fetch the next frame only when it is drained. An end of stream while reading a frame makes reads
 * return -1.
 */
package com.dorbevel.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import java.util.Base64;

/**
 * Reads base64 encoded chunks. Each chunk is preceded by a header
 * holding the size of the chunk.
 */
public class SimpleBase64InputStream extends FilterInputStream
{
  /**
   * The MIME decoder skips line separators and other characters outside the base64 alphabet.
   */
  Base64.Decoder decoder = Base64.getMimeDecoder();

  public SimpleBase64InputStream (InputStream _in)
  {
    super (_in);
  }

  private int readHeader ()
    throws IOException
  {
    byte[] lengthByte = new byte[1];
    int bread = readFromUnderlyingIS (lengthByte, 1);
    if (bread == -1)
      return -1;

    // A lead byte of 'I' means 8 header chars, for example.
    int headerLength = lengthByte[0] - 'A';

    byte[] headerBytes = new byte[headerLength];
    bread = readFromUnderlyingIS (headerBytes, headerLength);
    if (bread != headerLength)
      throw new IOException();

    byte[] decoded = decoder.decode (new String (headerBytes));

    return decInt (decoded);
  }

  /**
   * Little-endian: {0x10, 0, 0, 0} gives 16. At least four bytes are required.
   */
  private static int decInt (byte[] bytes)
  {
    int result = 0;

    for (int i = 3; i >= 0; i--)
        result = (result << 8) + (bytes[i] & 0xFF);

    return result;
  }

  /**
   * Loops over short reads until len bytes arrive. An end of stream at any point returns -1, even
   * after a partial read.
   */
  private int readFromUnderlyingIS (byte[] b, int len)
    throws IOException
  {
    int off = 0;
    int bread = 0;
    int len_saved = len;

    do
      {
        if ((bread = in.read (b, off, len)) == -1)
          return -1;

        len -= bread;
        off += bread;
      }
    while (len > 0);

    return len_saved;
  }

  private byte[] getPayLoad ()
    throws IOException
  {
    int payloadSz = readHeader();
    if (payloadSz == -1)
      return null;
    byte[] payload = new byte[payloadSz];

    if (readFromUnderlyingIS (payload, payloadSz) == -1)
      return null;

    return payload;
  }


  private byte[] decBuf = new byte[0];
  private int decBufOffset = 0;

  /**
   * With atleast_all, copying continues across frames until len bytes are delivered. Without it,
   * one copy is made, limited to what remains of the current decoded frame.
   */
  private int readBytes (byte[] b, int off, int len, boolean atleast_all)
    throws IOException
  {
    int len_saved = len;

    do
      {
        if (decBufOffset == decBuf.length)
          {
            byte[] payload = getPayLoad();
            if (payload == null)
              return -1;
            decBuf = decoder.decode (new String (payload));
            decBufOffset = 0;
          }

        int smaller = len > decBuf.length - decBufOffset
                      ? decBuf.length - decBufOffset : len;
        System.arraycopy (decBuf, decBufOffset, b, off, smaller);
        decBufOffset += smaller;

        if (!atleast_all)
          return smaller;

        len -= smaller;
      }
    while (len != 0);

    return len_saved;
  }

  public int read ()
    throws IOException
  {
    byte[] b = new byte[1];

    int bread = readBytes (b, 0, 1, true);
    if (bread == -1)
      return -1;
    if (bread != 1)
      throw new IOException();
    else
      return (char)b[0] & 0x000000ff;
  }

  public int read (byte[] b)
    throws IOException
  {
    return read (b, 0, b.length);
  }

  public int read (byte[] b, int off, int len)
    throws IOException
  {
    // May return fewer than len bytes: at most what is left in the current frame.
    return readBytes (b, off, len, false);
  }
}
