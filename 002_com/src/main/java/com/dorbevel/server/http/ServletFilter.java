package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

/**
 * A servlet run before every request whose URI starts with prefix and ends with suffix (null
 * matches any).
 */
public class ServletFilter
{
  /**
   * Run for every request whose URI matches both prefix and suffix; a null one matches any URI.
   */
  public ServletInstanceInfo info;
  public ByteString prefix;
  public ByteString suffix;
}
