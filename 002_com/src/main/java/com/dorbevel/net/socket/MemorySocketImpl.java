/*
 * Implements the SocketImpl contract inside one process. bind records the listener in a static
 * port map. connect creates two Pipes and queues the connecting impl on the listener's pending
 * list. accept takes the oldest queued impl and gives the target the same two pipes crossed, so
 * the bytes one side writes are the bytes the other side reads. Ports for bind(0) and for
 * connecting sides come from one shared counter, guarded by the listeners lock. SO_TIMEOUT is the
 * only option stored, and it limits both reads and accept.
 */
package com.dorbevel.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A socket within this process: a listening socket registers its port, a connecting socket
 * queues itself there, and accept pairs the two with in-memory byte pipes. Used to run the
 * server against a load generator without the network.
 */
public class MemorySocketImpl extends SocketImpl
{
  /**
   * Maps each port number to its listening impl and is shared by all instances; every access to it
   * is synchronized on the map.
   */
  private static final Map listeners = new HashMap();
  private static int nextPort = 50000;
  /**
   * Connecting impls waiting for accept, oldest first. It is also the monitor that accept waits on
   * and that close notifies.
   */
  private final LinkedList pending = new LinkedList();
  private Pipe in;
  private Pipe out;
  private int timeout;
  private boolean closed;

  /**
   * A blocking byte queue; reading returns -1 once the writing side is closed and all is read.
   */
  private static class Pipe
  {
    /**
     * Circular buffer: the unread bytes are the count bytes starting at start, wrapping around at
     * the end of the array.
     */
    private byte[] buffer = new byte[8192];
    private int start, count;
    private boolean closed;

    synchronized void write(byte[] b, int off, int len) throws IOException
    {
      if (closed) throw new SocketException("Socket closed");
      // When the data would not fit, the buffer grows to at least double its size and the unread
      // bytes are copied, unwrapped, to index 0. For example, 8000 unread bytes plus 500 new ones
      // in an 8192-byte buffer give a 16384-byte buffer.
      if (count + len > buffer.length)
      {
        byte[] grown = new byte[Math.max(2 * buffer.length, count + len)];
        for (int i = 0; i < count; i++) grown[i] = buffer[(start + i) % buffer.length];
        buffer = grown;
        start = 0;
      }
      for (int i = 0; i < len; i++) buffer[(start + count + i) % buffer.length] = b[off + i];
      count += len;
      notifyAll();
    }

    synchronized int read(byte[] b, int off, int len, int timeout) throws IOException
    {
      long end = System.currentTimeMillis() + timeout;
      // A timeout of 0 waits with no limit, because wait(0) waits until notified; a positive
      // timeout waits only for the time still left.
      while (count == 0 && !closed)
      {
        try
        {
          long wait = timeout > 0 ? end - System.currentTimeMillis() : 0;
          if (timeout > 0 && wait <= 0) throw new java.net.SocketTimeoutException("Read timed out");
          wait(wait);
        }
        catch (InterruptedException e)
        {
          throw new InterruptedIOException();
        }
      }
      // Reached only when the pipe is closed and nothing is left to read, which is end of stream.
      if (count == 0) return -1;
      // Returns whatever is available, up to len, without waiting for more.
      int n = Math.min(len, count);
      for (int i = 0; i < n; i++) b[off + i] = buffer[(start + i) % buffer.length];
      start = (start + n) % buffer.length;
      count -= n;
      return n;
    }

    synchronized void close()
    {
      closed = true;
      notifyAll();
    }
  }

  protected void create(boolean stream)
  {
  }

  protected void connect(String host, int port) throws IOException
  {
    connect(InetAddress.getByName(host), port);
  }

  protected void connect(SocketAddress address, int timeout) throws IOException
  {
    InetSocketAddress a = (InetSocketAddress)address;
    connect(a.getAddress(), a.getPort());
  }

  protected void connect(InetAddress address, int port) throws IOException
  {
    MemorySocketImpl listener;
    synchronized (listeners)
    {
      listener = (MemorySocketImpl)listeners.get(Integer.valueOf(port));
      // The connecting side takes its port from the same counter as bind(0), under the same lock.
      localport = nextPort++;
    }
    if (listener == null)
      throw new java.net.ConnectException("Connection refused: no memory socket listens on port " + port);
    this.address = address;
    this.port = port;
    in = new Pipe();
    out = new Pipe();
    synchronized (listener.pending)
    {
      listener.pending.add(this);
      // Wakes an accept that is waiting on the listener's pending list.
      listener.pending.notifyAll();
    }
  }

  protected void bind(InetAddress host, int port) throws IOException
  {
    synchronized (listeners)
    {
      // Port 0 asks for the next number from the counter.
      if (port == 0) port = nextPort++;
      if (listeners.containsKey(Integer.valueOf(port)))
        throw new java.net.BindException("Port " + port + " in use");
      listeners.put(Integer.valueOf(port), this);
    }
    this.address = host;
    this.localport = port;
  }

  protected void listen(int backlog)
  {
  }

  protected void accept(SocketImpl target) throws IOException
  {
    MemorySocketImpl client;
    synchronized (pending)
    {
      try
      {
        long end = System.currentTimeMillis() + timeout;
        while (pending.isEmpty() && !closed)
        {
          long wait = timeout > 0 ? end - System.currentTimeMillis() : 0;
          if (timeout > 0 && wait <= 0) break;
          pending.wait(wait);
        }
        // A close during the wait fails the accept even when a client is already queued.
        if (closed) throw new SocketException("Socket closed");
        if (pending.isEmpty()) throw new java.net.SocketTimeoutException("Accept timed out");
      }
      catch (InterruptedException e)
      {
        throw new InterruptedIOException();
      }
      client = (MemorySocketImpl)pending.removeFirst();
    }
    MemorySocketImpl accepted = (MemorySocketImpl)target;
    accepted.in = client.out;
    accepted.out = client.in;
    // The server side sees its peer as the loopback address, with the client's local port as the
    // remote port.
    accepted.address = InetAddress.getLoopbackAddress();
    accepted.port = client.localport;
    accepted.localport = localport;
  }

  protected InputStream getInputStream()
  {
    return new InputStream()
    {
      public int read() throws IOException
      {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
      }

      public int read(byte[] b, int off, int len) throws IOException
      {
        // A zero-length read returns 0 at once without blocking. The timeout is read on every
        // call, so an SO_TIMEOUT set later still applies.
        return len == 0 ? 0 : in.read(b, off, len, timeout);
      }

      public void close()
      {
        in.close();
      }
    };
  }

  protected OutputStream getOutputStream()
  {
    return new OutputStream()
    {
      public void write(int b) throws IOException
      {
        out.write(new byte[] { (byte)b }, 0, 1);
      }

      public void write(byte[] b, int off, int len) throws IOException
      {
        out.write(b, off, len);
      }

      public void close()
      {
        out.close();
      }
    };
  }

  protected int available()
  {
    // Locks the pipe itself, which is the monitor its synchronized methods use, so count is read
    // consistently.
    synchronized (in)
    {
      return in.count;
    }
  }

  protected void close()
  {
    // Closing both pipes makes the peer's reads return -1 once drained, and makes later writes
    // from either side fail.
    if (in != null) in.close();
    if (out != null) out.close();
    synchronized (pending)
    {
      closed = true;
      pending.notifyAll();
    }
    synchronized (listeners)
    {
      // An accepted impl carries the listener's localport, so this identity check keeps closing it
      // from unregistering the listener.
      if (listeners.get(Integer.valueOf(localport)) == this)
        listeners.remove(Integer.valueOf(localport));
    }
  }

  protected void sendUrgentData(int data) throws IOException
  {
    throw new SocketException("Urgent data not supported");
  }

  public void setOption(int option, Object value)
  {
    // Only SO_TIMEOUT is stored; other options are ignored and read back as null.
    if (option == SO_TIMEOUT)
      timeout = ((Integer)value).intValue();
  }

  public Object getOption(int option)
  {
    return option == SO_TIMEOUT ? Integer.valueOf(timeout) : null;
  }
}
