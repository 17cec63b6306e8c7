package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

/**
 * An expiration-setting ready for matching: URIs starting with start and ending with end (null
 * matches any) expire after expirationTime seconds (-1 never).
 */
public class RuntimeExpirationSetting
{
  /**
   * Both start and end must match; a null one places no bound.
   */
  public ByteString start;
  public ByteString end;
  public int expirationTime;
}
