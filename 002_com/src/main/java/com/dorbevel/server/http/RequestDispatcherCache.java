package com.dorbevel.server.http;

/**
 * A slot of a web-app's request dispatcher cache; hits decays with each update check.
 */
public class RequestDispatcherCache
{
  /**
   * A new slot starts at zero hits.
   */
  public int hits;
}
