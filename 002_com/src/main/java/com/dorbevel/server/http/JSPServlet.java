package com.dorbevel.server.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet for *.jsp: runs the page, compiled by its web-app on first use or change.
 */
public class JSPServlet extends HttpServlet
{
  /**
   * This works only where the servlet context is an HttpApplication, which compiles and runs the
   * page.
   */
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    ((HttpApplication) getServletContext()).serviceJSP(request, response);
  }
}
