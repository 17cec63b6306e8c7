/*
 * Runs application work on a thread pool whose threads use the server's application context class
 * loader and are made by ApplicationServerThreadPoolFactory. After construction, init reads the
 * server config and chooses one of two modes: a bounded pool with queue, keep-alive and debug
 * settings through initPooled, or a mode with no pool through initThreaded. HTTP work enters
 * through launchHttp, which reuses one cached request handler whenever no handler is passed.
 * printShort writes the pool and queue sizes to standard output.
 */
package com.dorbevel.server;

import com.dorbevel.server.http.HttpConnectionListener;
import com.dorbevel.server.http.HttpRequestHandler;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.util.ThreadPool;

import oracle.j2ee.util.ApplicationContextClassLoaderAction;

public class ApplicationServerThreadPool extends ThreadPool
{
  private HttpRequestHandler httpHandlerCache = null;

  public HttpRequestHandler httpHandler = null;

  private ApplicationServer server;

  public ApplicationServerThreadPool(ApplicationServer server, 
                                     ThreadGroup threadGroup)
  {
    super(threadGroup, "ApplicationServerThreadPool", false);

    // The class loader is built inside doPrivileged, so the action runs with this code's own
    // permissions rather than those of its callers; getClassLoader repeats the same action.
    ApplicationContextClassLoader cl = (ApplicationContextClassLoader)
      java.security.AccessController.doPrivileged(
        new ApplicationContextClassLoaderAction(server));
    setClassLoader(cl);

    setThreadPoolFactory(new ApplicationServerThreadPoolFactory(this,
                                                                threadGroup,
                                                                false));
    // init and printShort read server, so they can only be used once construction has finished.
    this.server = server;
  }
  
  public void init()
  {
    // Chooses between ThreadPool's initPooled and initThreaded, so it has to run after
    // construction and before the pool is used.
    ApplicationServerConfig config = server.config;

    
    if (config.isApplicationPoolEnabled())
    {
      setPoolSize(config.getApplicationMinPoolSize(),
                  config.getApplicationMaxPoolSize());
      setKeepAliveTime(config.getApplicationKeepAliveTime());
      setQueueSize(config.getApplicationQueueSize());
      setDebug(config.isApplicationPoolDebug());

      if (isDebug())
      {
        System.out.println("Application Min Pool Size          : " + 
                           config.getApplicationMinPoolSize());
        System.out.println("Application Max Pool Size          : " + 
                           config.getApplicationMaxPoolSize());
        System.out.println("Application Queue Size             : " +
                           config.getApplicationQueueSize());
        System.out.println("Application Thread Keep Alive Time : " +
                           config.getApplicationKeepAliveTime());
      }

      super.initPooled();
    }
    else
    {
      // With the application pool disabled, all pool limits are set to zero and debug is turned
      // off before initThreaded is called.
      setPoolSize(0, 0);
      setKeepAliveTime(0);
      setQueueSize(0);
      setDebug(false);
      super.initThreaded();
    }
  }

  public void printShort()
  {
    if (server != null)
    {
      HttpServer httpServer = server.getHttpServer();
      RMIServer rmiServer = server.getRMIServer();

      // When a server exists, a line is printed only if both its HTTP and RMI servers are present.
      // The line starts with the millisecond clock, for example 1000:ThrP[5] ThrQ[2].
      if (httpServer != null && rmiServer != null)
      {
        System.out.println((System.currentTimeMillis()) + ":" + 
                           "ThrP[" + getPoolSize() + "] " +  
                           "ThrQ[" + getQueueSize() + "]");
      }
    }
    else
    {
      System.out.println((System.currentTimeMillis()) + ": " + 
                         "TPool - " + 
                         "P[" + getPoolSize() + "] " + 
                         "Q[" + getQueueSize() + "]");
    }
  }

  public void launchHttp(HttpServer httpServer,
                         HttpRequestHandler httpHandler)
  {
    // A null handler selects the cached one. The first such call builds it from
    // HttpConnectionListener.getHandler for the given server, and later calls reset it and launch
    // the same object again, so httpServer is used only on that first call.
    if (httpHandler == null)
    {
      if (httpHandlerCache == null)
      {
        httpHandlerCache = HttpConnectionListener.getHandler(httpServer);
      }
      else
      {
        httpHandlerCache.reset();
      }

      launch(httpHandlerCache);
    }
    else
    {
      launch(httpHandler);
    }
  }

  public ApplicationServer getServer()
  {
    return server;
  }

  /**
   * Builds a loader through the same privileged action as the constructor on each call, instead of
   * returning the one passed to setClassLoader.
   */
  public ClassLoader getClassLoader()
  {
    ApplicationContextClassLoader cl = (ApplicationContextClassLoader)
      java.security.AccessController.doPrivileged(
        new ApplicationContextClassLoaderAction(server));
    return cl;
  }
}
