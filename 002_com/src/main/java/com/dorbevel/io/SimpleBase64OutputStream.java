package com.dorbevel.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Writes what SimpleBase64InputStream reads: on each flush the bytes written since are sent as
 * one chunk, a header-length character ('A' + length), the base64 header holding the payload
 * length as a little-endian int, then the base64 payload.
 */
public class SimpleBase64OutputStream extends FilterOutputStream
{
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  public SimpleBase64OutputStream(OutputStream out)
  {
    super(out);
  }

  public void write(int b)
  {
    // Bytes are held until flush; nothing reaches out before then.
    buffer.write(b);
  }

  public void write(byte[] b, int off, int len)
  {
    buffer.write(b, off, len);
  }

  public void flush() throws IOException
  {
    // Nothing is sent for an empty buffer, so repeated flushes add no empty chunks.
    if (buffer.size() > 0)
    {
      byte[] payload = Base64.getEncoder().encode(buffer.toByteArray());
      buffer.reset();
      int n = payload.length;
      // n is the encoded payload length, e.g. 3 bytes written give n = 4; four bytes always encode
      // to 8 characters, so the first character written is 'I'.
      byte[] header = Base64.getEncoder().encode(new byte[] { (byte)n, (byte)(n >> 8), (byte)(n >> 16), (byte)(n >> 24) });
      out.write('A' + header.length);
      out.write(header);
      out.write(payload);
    }
    out.flush();
  }
}
