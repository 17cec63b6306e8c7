package com.dorbevel.server.http;

import java.io.IOException;

/**
 * A failure writing to or reading from the client's connection, as opposed to an error of the
 * servlet; it ends the connection instead of producing an error page.
 */
public class HttpIOException extends IOException
{
  public HttpIOException(IOException cause)
  {
    // Keeps the cause's message and the cause itself, so its stack trace is not lost.
    super(cause.getMessage(), cause);
  }
}
