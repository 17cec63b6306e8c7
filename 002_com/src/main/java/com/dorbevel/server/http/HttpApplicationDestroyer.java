/*
 * Runs destroy on one web-app instance and logs any Throwable through that web-app, so a failure
 * in destroy does not reach the thread that runs it.
 */
package com.dorbevel.server.http;

/**
 * Destroys a web-app instance on a pool thread.
 */
public class HttpApplicationDestroyer implements Runnable
{
  private final HttpApplication application;

  public HttpApplicationDestroyer(HttpApplication application)
  {
    this.application = application;
  }

  public void run()
  {
    try
    {
      application.destroy();
    }
    catch (Throwable t)
    {
      application.log("Error destroying web-app", t);
    }
  }
}
