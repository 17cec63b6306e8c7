/*
 * Wraps a dispatcher for a path that carries a query string. For the server's own request type it
 * swaps in a parameter map and an include query string for the length of the dispatch. The map
 * holds the query's parameters and then the request's own. A finally block restores the previous
 * values even when the target throws. Any other request type passes through with its parameters
 * untouched.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A dispatcher for a path with a query string: while the target runs, the query's parameters
 * come before the request's own.
 */
public class GetParametersRequestDispatcher implements RequestDispatcher
{
  private final HttpApplication application;
  private final RequestDispatcher dispatcher;
  private final ByteString query;

  public GetParametersRequestDispatcher(HttpApplication application, RequestDispatcher dispatcher, ByteString query)
  {
    this.application = application;
    this.dispatcher = dispatcher;
    this.query = query;
  }

  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    dispatch(request, response, true);
  }

  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    dispatch(request, response, false);
  }

  private void dispatch(ServletRequest request, ServletResponse response, boolean forward) throws ServletException, IOException
  {
    if (!(request instanceof DorbevelHttpServletRequest))
    {
      if (forward)
        dispatcher.forward(request, response);
      else
        dispatcher.include(request, response);
      return;
    }
    DorbevelHttpServletRequest r = (DorbevelHttpServletRequest) request;
    Map own = r.getParameterMap();
    Map merged = new HashMap();
    // The query is decoded with the request's character encoding, else the web-app's default
    // charset, else the global default.
    String encoding = r.getCharacterEncoding() != null ? r.getCharacterEncoding()
      : (application.defaultCharSet != null ? application.defaultCharSet : HttpApplication.DEFAULT_CHARSET_ENCODING);
    // The order of the two calls decides whose values come first for a name that appears in both
    // the query and the request.
    HttpQueryParser.addQueryParameters(merged, query.toString(), encoding);
    HttpQueryParser.addQueryParameters(merged, own);
    // Saved before any change so the finally block can restore the request exactly as it was.
    ByteString oldQuery = r.queryString;
    ByteString oldIncludeQuery = r.includeQueryString;
    // The merged map replaces the request's cached parameters only while the target runs.
    r.cachedParameters = merged;
    r.includeQueryString = query;
    try
    {
      if (forward)
        dispatcher.forward(request, response);
      else
        dispatcher.include(request, response);
    }
    finally
    {
      // Restores the map obtained before the swap, so later reads of the request see its own
      // parameters again.
      r.cachedParameters = own;
      r.queryString = oldQuery;
      r.includeQueryString = oldIncludeQuery;
    }
  }
}
