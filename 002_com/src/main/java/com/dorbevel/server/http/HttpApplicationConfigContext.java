package com.dorbevel.server.http;

/**
 * Where a web-app's configuration comes from; builds the configuration on first use.
 */
public interface HttpApplicationConfigContext
{
  /**
   * The configuration, read on first call.
   */
  public HttpApplicationConfig getConfiguration() throws InstantiationException;

  /**
   * The configuration if read already; with create, reads it when not.
   */
  public HttpApplicationConfig getConfiguration(boolean create) throws InstantiationException;
}
