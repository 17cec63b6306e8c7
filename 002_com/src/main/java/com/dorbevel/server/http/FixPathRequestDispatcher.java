package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * For a directory (or prefix mapping) asked for without its trailing slash: a request from the
 * client is redirected to requestURI plus "/" (encoded as a URL path), an include goes to the
 * wrapped dispatcher.
 */
public class FixPathRequestDispatcher implements RequestDispatcher
{
  private final RequestDispatcher dispatcher;
  /**
   * Both fields are set after construction, and forward needs both.
   */
  public HttpApplication application;
  public ByteString requestURI;

  public FixPathRequestDispatcher(RequestDispatcher dispatcher)
  {
    this.dispatcher = dispatcher;
  }

  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    // the query of a path given with one, which a forward's target takes over from the request's own
    ByteString target = request instanceof DorbevelHttpServletRequest ? ((DorbevelHttpServletRequest) request).includeQueryString : null;
    // With no query on the dispatched path, the request's own query is used, so the redirect keeps
    // the client's parameters.
    String query = target != null ? target.toString() : ((HttpServletRequest) request).getQueryString();
    ((HttpServletResponse) response).sendRedirect(DirectoryRequestDispatcher.urlPath(application.getContextPath() + requestURI + "/") + (query == null ? "" : "?" + query));
  }

  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    // With no wrapped dispatcher, an include writes nothing.
    if (dispatcher != null)
      dispatcher.include(request, response);
  }
}
