/*
 * Carries a stream connection over a series of HTTP POST requests made with HTTPClient. The caller
 * writes into the output of an HttpTunnelProxyIOStream, and flushing that buffer calls
 * sendHttpRequest. sendHttpRequest hands the bytes to a background HttpRequestInvoke thread, which
 * posts them, checks a reply header and writes the reply body into a pipe that getInputStream
 * reads. The two threads hand off through syncObj with the threadSyncReady and requestPending
 * flags. A request is posted only while an RMICall has been set with setCurrentCall.
 */
package com.dorbevel.net.http;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.dorbevel.net.NetworkConnection;
import com.dorbevel.server.rmi.RMICall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class HttpTunnelProxyConnection implements NetworkConnection
{


  private InetAddress address;
  private int port;
  private String path;
  private Socket socket;
  private boolean secure;
  private HttpTunnelProxyIOStream hpio;
  private HTTPConnection hconn;
  private Integer syncObj = new Integer(1);
  private boolean not_closed = true;
  private boolean threadSyncReady = false;
  private boolean requestPending = false;
  private byte[] reqBody = null;
  private RMICall _call = null;

  private boolean _debug = System.getProperty("http.tunnel.debug", "false").equalsIgnoreCase("true");

  /**
   * At -1 (the default, also kept when the property fails to parse), response data is never
   * explicitly flushed into the pipe; 0 flushes at once; a positive value sleeps that many
   * milliseconds before flushing, e.g. 50 waits 50 ms after each response write.
   */
  private static long _flushDelay = -1L;

  static
  {
    String flushDelay = System.getProperty("http.tunnel.flush_delay");
    if (flushDelay != null)
    {
      try
      {
        _flushDelay = Long.parseLong(flushDelay);
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
      }
    }
  }


  // #################################################################################
  // external API
  // #################################################################################

  public HttpTunnelProxyConnection(InetAddress address, int port, String path, boolean secure) throws IOException
  {
    this.address = address;
    this.port = port;
    this.path = path;
    this.secure = secure;
    hpio = new HttpTunnelProxyIOStream(this);

    if (secure)
    {
      hconn = new HTTPConnection("https", address.getHostName(), port);
    }
    else
    {
      hconn = new HTTPConnection(address.getHostName(), port);
    }
    CookieModule.setCookiePolicyHandler(null);
    hconn.setContext(this);

    hconn.setDefaultHeaders(new NVPair[]{new NVPair("Content-type", "text/plain")});

    // threadSyncReady is cleared before the worker starts, so the wait below ends only once the
    // worker has reached notifyThreadSyncOkAndWait and can take a request.
    prepareThreadSync();
    (new HttpRequestInvoke(this,hpio)).start();
    waitForThreadSync();

  }


  // #################################################################################
  // support functions
  // #################################################################################

  private void waitForThreadSync()
  {
    synchronized (syncObj)
    {
      // If the worker signalled before this thread took the lock, waiting would miss that notify,
      // so the flag is checked first.
      if (threadSyncReady)
        return;

      try
      {
        syncObj.wait();
      }
      catch (Exception e)
      {
      }
    }
  }

  private void prepareThreadSync()
  {
    synchronized (syncObj)
    {
      threadSyncReady = false;
    }
  }

  private void notifyThreadSyncOk()
  {
    synchronized (syncObj)
    {
      threadSyncReady = true;
      // Setting requestPending is what releases the worker from its wait loop; close uses this
      // path too, and the worker then sees not_closed false and returns.
      requestPending = true;
      syncObj.notify();
    }
  }

  private void notifyThreadSyncOkAndWait()
  {
    synchronized (syncObj)
    {
      threadSyncReady = true;
      syncObj.notify();
      try
      {
        // The worker sleeps here until sendHttpRequest or close sets requestPending, then clears
        // the flag so the next pass waits again.
        while (!requestPending && not_closed)
          syncObj.wait();
        requestPending = false;
      }
      catch (Exception e)
      {
      }
    }
  }

  private void notifyThreadSyncOkAndWait(long timeout)
  {
    synchronized (syncObj)
    {
      threadSyncReady = true;
      syncObj.notify();
      try
      {
        syncObj.wait(timeout);
      }
      catch (Exception e)
      {
      }
    }
  }


  // #################################################################################
  // interface methods
  // #################################################################################

  public InputStream getInputStream()
  {
    return hpio.getRmiEndIn();
  }

  public OutputStream getOutputStream()
  {
    return hpio.getRmiEndOut();
  }

  public int getPort()
  {
    return hconn.getPort();
  }

  public InetAddress getInetAddress()
  {
    return address;
  }

  public void close() throws IOException
  {
    not_closed = false;
    notifyThreadSyncOk();
  }

  public void setTimeout(int timeout)
  {

  }

  public void reset()
  {

  }

  public String getURL()
  {
    return "http://" + address.getHostName() + ":" + port + path;
  }

  public String getTypeDescription()
  {
    return "HTTP tunnel (" + getURL() + ")";
  }

  public synchronized void sendHttpRequest() throws IOException
  {
    // The bytes are copied out and the buffer cleared before the worker wakes, so writes for the
    // next request start in an empty buffer while reqBody holds this one.
    reqBody = hpio.getHttpEndInData();
    hpio.reset();
    notifyThreadSyncOk();
  }

  public void setCurrentCall(RMICall call)
  {
    _call = call;
  }


  // #################################################################################
  // HttpRequestInvoke
  // #################################################################################

  public static class HttpRequestInvoke extends Thread
  {

    HttpTunnelProxyIOStream htpio;
    private final HttpTunnelProxyConnection connection;

    public HttpRequestInvoke(HttpTunnelProxyConnection connection, HttpTunnelProxyIOStream _htpio)
    {
      this.connection = connection;
      this.htpio = _htpio;
      setDaemon(true);
    }


    public void run()
    {

      HTTPResponse hresp;
      Thread thread = Thread.currentThread();
      String threadName = thread.getName();
      try
      {
        thread.setName("HttpRequestInvoke - " + threadName);
      }
      catch (Throwable e)
      {
      }

      while (connection.not_closed)
      {

        connection.notifyThreadSyncOkAndWait();
        if (!connection.not_closed)
          return;
        try
        {

          // With no current call the wake-up posts nothing, and reqBody is overwritten at the next
          // sendHttpRequest.
          if (connection._call != null)
          {

            hresp = connection.hconn.Post(connection.path, connection.reqBody);
            if (hresp.getHeader("Oracle-Tunnel-Mode") == null)
              throw new IOException("The server side servlet does not seem to be correctly set up");

            // The waiting call is notified as soon as the header check passes, before the body
            // reaches the pipe.
            synchronized (connection._call)
            {
              connection._call.notify();
            }

            byte[] respBody = hresp.getData();

            // Writing to the piped stream can block until the reading side drains earlier data.
            htpio.getHttpEndOut().write(respBody);

            if (_flushDelay > 0)
            {
              try
              {
                Thread.currentThread().sleep(_flushDelay);
              }
              catch (InterruptedException e)
              {
                // delay interrupted
              }
            }
            if (_flushDelay >= 0)
            {
              htpio.getHttpEndOut().flush();
            }

            // continue still runs the finally block, so _call is cleared after every successful
            // post and must be set again before the next request.
            continue;

          }
        }
        catch (IOException e)
        {
          if (connection._debug)
          {
            e.printStackTrace();
          }

          // The call is marked responded with the exception attached before notify, so a thread
          // waiting on it wakes with both already set.
          if (connection._call != null)
          {
            synchronized (connection._call)
            {
              connection._call.exception = e;
              connection._call.responded = true;
              connection._call.notify();
            }
            connection._call = null;
          }

        }
        catch (Exception e)
        {
          if (connection._debug)
          {
            e.printStackTrace();
          }

          if (connection._call != null)
          {
            synchronized (connection._call)
            {
              // Other exceptions are wrapped in an IOException that keeps only the original
              // message.
              connection._call.exception = new IOException(e.getMessage());
              connection._call.responded = true;
              connection._call.notify();
            }
            connection._call = null;
          }
        }
        finally
        {
          /* Do proper clean-up */
          if (connection._call != null)
          {
            connection._call = null;
          }
        }
      }
    }
  }


}
