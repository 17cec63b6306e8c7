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
 * client is redirected to requestURI plus "/", an include goes to the wrapped dispatcher.
 */
public class FixPathRequestDispatcher implements RequestDispatcher
{
  private final RequestDispatcher dispatcher;
  public HttpApplication application;
  public ByteString requestURI;

  public FixPathRequestDispatcher(RequestDispatcher dispatcher)
  {
    this.dispatcher = dispatcher;
  }

  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    String query = ((HttpServletRequest) request).getQueryString();
    ((HttpServletResponse) response).sendRedirect(application.getContextPath() + requestURI + "/" + (query == null ? "" : "?" + query));
  }

  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    if (dispatcher != null)
      dispatcher.include(request, response);
  }
}
