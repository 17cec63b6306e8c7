package com.dorbevel.server.http;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers every request with 404; loaded by name where filters must see not-found requests too.
 */
public class NotFoundServlet extends HttpServlet
{
  public static void sendNotFound(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    // sendError lets the container write the error page. The message names the request URI, which
    // excludes the query string.
    response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI() + " was not found on this server");
  }

  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    sendNotFound(request, response);
  }
}
