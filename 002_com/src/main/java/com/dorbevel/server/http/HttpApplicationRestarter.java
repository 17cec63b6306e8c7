package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

/**
 * Brings a web-app back after a restart by resolving a path of it on its site, which creates
 * the new instance.
 */
public class HttpApplicationRestarter implements Runnable
{
  private final HttpApplication application;
  private final HttpSite site;
  private final ByteString path;

  public HttpApplicationRestarter(HttpApplication application, HttpSite site, ByteString path)
  {
    this.application = application;
    this.site = site;
    this.path = path;
  }

  public void run()
  {
    try
    {
      // The result is not used: resolving the path is what creates the new instance. A failure is
      // only logged.
      site.getApplication(path);
    }
    catch (InstantiationException e)
    {
      application.log("Error restarting web-app for " + path + ": " + e.getMessage());
    }
  }
}
