/*
 * Turns a dispatch into a fixed HTTP error. Both forward and include call sendError with the code
 * and message given at construction, so the response must be an HttpServletResponse. One shared
 * instance answers 403 when directory browsing is refused.
 */
package com.dorbevel.server.http;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers with an HTTP error.
 */
public class ErrorRequestDispatcher implements RequestDispatcher
{
  public static final ErrorRequestDispatcher DIRECTORY_BROWSING_NOT_ALLOWED =
    new ErrorRequestDispatcher(HttpServletResponse.SC_FORBIDDEN, "Directory browsing is not allowed");

  private final int code;
  private final String message;

  public ErrorRequestDispatcher(int code, String message)
  {
    this.code = code;
    this.message = message;
  }

  public void forward(ServletRequest request, ServletResponse response) throws IOException
  {
    ((HttpServletResponse) response).sendError(code, message);
  }

  public void include(ServletRequest request, ServletResponse response) throws IOException
  {
    // An include also sends the error instead of adding output to the including page.
    forward(request, response);
  }
}
