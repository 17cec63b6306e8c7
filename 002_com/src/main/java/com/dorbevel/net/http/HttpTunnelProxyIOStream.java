/*
 * Pairs the two ends of a tunnelled connection. Bytes written to getRmiEndOut pass through a
 * SimpleBase64OutputStream into an in-memory buffer whose flush calls
 * HttpTunnelProxyConnection.sendHttpRequest. That method uses getHttpEndInData and reset to take
 * the buffered request and empty the buffer. In the other direction, the worker thread writes
 * response bodies to getHttpEndOut, a PipedOutputStream connected to the pipe that getRmiEndIn
 * reads through a SimpleBase64InputStream.
 */
package com.dorbevel.net.http;

import com.dorbevel.io.SimpleBase64InputStream;
import com.dorbevel.io.SimpleBase64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class HttpTunnelProxyIOStream
{

  private OutputStream rmiEndOut;


  private ByteArrayOutputStream rmiOutputBuffer;
  private InputStream rmiEndIn;
  private OutputStream httpEndOut;


  public HttpTunnelProxyIOStream(HttpTunnelProxyConnection _htpc) throws IOException
  {

    rmiOutputBuffer = new FlushableByteArrayOutputStream(this, _htpc);
    rmiEndOut = new SimpleBase64OutputStream(rmiOutputBuffer);

    PipedInputStream pis = new PipedInputStream();
    rmiEndIn = new SimpleBase64InputStream(pis);
    httpEndOut = new PipedOutputStream();
    // Writer and reader of the connected pipe must be different threads; reading on the writing
    // thread could block for good.
    pis.connect((PipedOutputStream) httpEndOut);
  }

  public OutputStream getRmiEndOut()
  {
    return rmiEndOut;
  }

  public InputStream getRmiEndIn()
  {
    return rmiEndIn;
  }

  public OutputStream getHttpEndOut()
  {
    return httpEndOut;
  }

  public void reset()
  {
    rmiOutputBuffer.reset();
  }

  public byte[] getHttpEndInData()
  {
    return rmiOutputBuffer.toByteArray();
  }


  // #################################################################################
  // Support classes
  // #################################################################################

  public static class FlushableByteArrayOutputStream extends ByteArrayOutputStream
  {

    private HttpTunnelProxyConnection htpc;

    public FlushableByteArrayOutputStream(HttpTunnelProxyIOStream outer, HttpTunnelProxyConnection _htpc)
    {
      super();
      htpc = _htpc;
    }

    /* Flushing sends the buffered data as an HTTP request */
    public void flush() throws IOException
    {
      // Only this flush sends a request; plain writes just accumulate bytes.
      htpc.sendHttpRequest();
    }

  }

}
