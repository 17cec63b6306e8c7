/*
 * Adds per-thread server state to a pool worker, so code can reach the ThreadState and the HTTP
 * request data of the thread it runs on.
 */
package com.dorbevel.server;

import com.dorbevel.server.http.HttpRequestHandler;
import com.dorbevel.server.http.ServletInstanceInfo;
import com.dorbevel.util.ThreadPool;
import com.dorbevel.util.ThreadPoolThread;

/**
 * Server thread carrying its own ThreadState and the HTTP request it currently serves.
 */
public class ApplicationServerThread extends ThreadPoolThread
{
  public final ThreadState state = new ThreadState(this, this);
  public HttpRequestHandler httpHandler;
  public HttpRequestHandler httpHandlerCache;
  public ServletInstanceInfo servletInfo;

  public ApplicationServerThread(ThreadPool pool, Runnable runnable, String name)
  {
    // Non-daemon unless the four-argument constructor asks otherwise.
    super(pool, runnable, name, false);
  }

  public ApplicationServerThread(ThreadPool pool, Runnable runnable, String name, boolean daemon)
  {
    super(pool, runnable, name, daemon);
  }
}
