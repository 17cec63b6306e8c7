package com.dorbevel.server.http;

import com.dorbevel.server.Server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Accepts the HTTP connections of one address and port and hands each to a request handler on
 * the server's thread pool. The sites bound to the address and port share the listener; a
 * request picks its site by its Host header. Over the connection limit, a client waits up to the
 * configured time and then gets the configured redirect, or is closed.
 */
public class HttpConnectionListener implements Runnable
{
  /** Largest cached file served on the listener's own thread. */
  public static final int MAX_SINGLETHREADED_SIZE = 16 * 1024;
  /**
   * Handlers released beyond this many are not pooled.
   */
  private static final int MAX_POOLED_HANDLERS = 64;
  /**
   * Shared by all servers; getHandler takes only a handler of the asking server.
   */
  private static final List handlerPool = new ArrayList();

  protected final HttpServer server;
  public final InetAddress address;
  public final int port;
  public HttpSite[] sites;
  protected final ServerSocket socket;
  private final boolean secure;
  private volatile boolean destroyed;

  public HttpConnectionListener(HttpServer server, InetAddress address, HttpSiteConfig config)
    throws IOException, InstantiationException
  {
    this.server = server;
    this.address = address;
    this.port = config.getPort();
    this.secure = config.isSecure();
    // The backlog is 50 without a server config or when the configured value is not positive.
    int backlog = server.getConfig() == null ? 50 : backlog(server.getConfig());
    if (secure)
      socket = SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, address);
    else
      socket = Server.createServerSocket(port, backlog, address, server.getApplicationServer().getLibraryClassLoader(),
                                         config.getServerSocketFactory());
  }

  protected int backlog(HttpServerConfig config)
  {
    return config.getSocketBacklog() > 0 ? config.getSocketBacklog() : 50;
  }

  public static HttpRequestHandler getHandler(HttpServer server)
  {
    synchronized (handlerPool)
    {
      // Searches from the end, so the most recently released handler is reused and removal shifts
      // few elements.
      for (int i = handlerPool.size() - 1; i >= 0; i--)
        if (((HttpRequestHandler) handlerPool.get(i)).server == server)
          return (HttpRequestHandler) handlerPool.remove(i);
    }
    return new HttpRequestHandler(server);
  }

  /**
   * Takes back a handler that finished its connection; the connection no longer counts.
   */
  public static void releaseHandler(HttpRequestHandler handler)
  {
    // Pairs with the increment in admit; every admitted connection must be released once, or its
    // slot stays counted.
    synchronized (handler.server.handlerLock)
    {
      handler.server.runningHandlers--;
    }
    // Reset before pooling, so a reused handler carries no state from its last connection.
    handler.reset();
    synchronized (handlerPool)
    {
      if (handlerPool.size() < MAX_POOLED_HANDLERS)
        handlerPool.add(handler);
    }
  }

  public synchronized void add(HttpSite site)
  {
    // run reads sites without the lock, so the array is replaced and never changed in place.
    HttpSite[] bigger = new HttpSite[sites == null ? 1 : sites.length + 1];
    if (sites != null)
      System.arraycopy(sites, 0, bigger, 0, sites.length);
    bigger[bigger.length - 1] = site;
    // in the sites' own order (virtual hosts first), which the request's site selection relies on
    Arrays.sort(bigger);
    sites = bigger;
  }

  /**
   * Takes the site of config off this listener and shuts it down.
   */
  public synchronized void remove(HttpSiteConfig config)
  {
    if (sites == null)
      return;
    List kept = new ArrayList();
    for (int i = 0; i < sites.length; i++)
    {
      if (sites[i].config.equals(config))
        sites[i].destroy(false);
      else
        kept.add(sites[i]);
    }
    // Replaced as a new array for the same reason as in add.
    sites = (HttpSite[]) kept.toArray(new HttpSite[kept.size()]);
  }

  public boolean isSecure()
  {
    return secure;
  }

  public ServerSocket getSocket()
  {
    return socket;
  }

  public void destroy()
  {
    // Set before the socket is closed, so the accept failure caused by the close ends the loop
    // instead of being logged.
    destroyed = true;
    try
    {
      socket.close();
    }
    catch (IOException e)
    {
    }
  }

  public void run()
  {
    while (!destroyed)
    {
      Socket client;
      try
      {
        client = socket.accept();
      }
      catch (IOException e)
      {
        if (destroyed || socket.isClosed())
          break;
        server.getApplicationServer().log("Error accepting HTTP connection on " + address + ":" + port, e);
        continue;
      }
      // Read once, so the handler gets one consistent array even if sites change meanwhile.
      HttpSite[] current = sites;
      // A client refused by admit has already been sent the redirect reply; here it is closed.
      if (current == null || current.length == 0 || !admit(client))
      {
        close(client);
        continue;
      }
      HttpRequestHandler handler = getHandler(server);
      handler.socket = wrap(client);
      handler.site = current;
      // releaseHandler later frees the slot that admit counted.
      server.getApplicationServer().getThreadPool().launch(handler);
    }
  }

  /** The socket the handler reads requests from. */
  protected Socket wrap(Socket client)
  {
    // The plain listener uses the accepted socket as it is.
    return client;
  }

  /**
   * Counts the connection in, waiting for a free slot when the server is at its limit.
   */
  protected boolean admit(Socket client)
  {
    HttpServerConfig config = server.getConfig();
    // The wait is configured in seconds, so 5 becomes 5000 ms. Without a config it is 0, and only
    // the first check counts.
    long wait = config == null ? 0 : waitTimeout(config) * 1000L;
    long until = System.currentTimeMillis() + wait;
    // a limit of 0 or less (-1 when not configured) is no limit
    int max = maxConnections() > 0 ? maxConnections() : Integer.MAX_VALUE;
    // Polls every 50 ms. The count is checked and taken under handlerLock, so two accepts cannot
    // both take the last slot.
    while (true)
    {
      synchronized (server.handlerLock)
      {
        if (server.runningHandlers < max)
        {
          server.runningHandlers++;
          return true;
        }
      }
      if (System.currentTimeMillis() >= until)
        break;
      try
      {
        Thread.sleep(50);
      }
      catch (InterruptedException e)
      {
        // An interrupt ends the wait, and the client is refused.
        break;
      }
    }
    reject(client, redirectReply());
    return false;
  }

  protected int waitTimeout(HttpServerConfig config)
  {
    return config.getConnectionLimitWaitTimeout();
  }

  protected int maxConnections()
  {
    return server.maxConnections;
  }

  protected byte[] redirectReply()
  {
    return server.maxConnectionsRedirectReply;
  }

  protected static void reject(Socket client, byte[] reply)
  {
    // With no reply configured, nothing is written and the connection is only closed.
    if (reply == null)
      return;
    try
    {
      OutputStream out = client.getOutputStream();
      out.write(reply);
      out.flush();
    }
    catch (IOException e)
    {
      // the client is gone already
    }
  }

  protected static void close(Socket client)
  {
    try
    {
      client.close();
    }
    catch (IOException e)
    {
    }
  }
}
