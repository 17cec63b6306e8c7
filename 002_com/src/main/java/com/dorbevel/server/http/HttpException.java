package com.dorbevel.server.http;

import java.io.IOException;

/**
 * A request that cannot be served, answered with statusCode before the connection is closed.
 */
public class HttpException extends IOException
{
  private final int statusCode;

  /**
   * statusCode is kept as given, with no check of its range.
   */
  public HttpException(int statusCode, String message)
  {
    super(message);
    this.statusCode = statusCode;
  }

  public int getStatusCode()
  {
    return statusCode;
  }
}
