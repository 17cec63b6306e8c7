/*
 * Serves a static resource by handing its stored path and cache entry to the web-app's include
 * routines. It uses the server's direct path when both request and response are the server's own
 * classes, and includeGeneric otherwise. The content type is fixed when the dispatcher is built
 * and is set only on forward, because an included resource must not change the including
 * response's headers.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Serves a static resource of a web-app read from its naming context (an archive); cache is its
 * cache entry when it has one.
 */
public class ResourceRequestDispatcher implements RequestDispatcher
{
  private final ContextHttpApplication application;
  private final ByteString path;
  private final String contentType;
  private final ResourceInformation cache;

  public ResourceRequestDispatcher(ContextHttpApplication application, ByteString path, ByteString contentTypeName,
                                   String contentTypeNameString, ResourceInformation cache)
  {
    this.application = application;
    this.path = path;
    // Precedence is the ready-made string, then the ByteString name converted, then the web-app's
    // default. For example, (null, "text/css") gives "text/css". The type is still null when the
    // default is null, and forward then leaves the response's type alone.
    this.contentType = contentTypeNameString != null ? contentTypeNameString
      : (contentTypeName != null ? contentTypeName.toString() : application.defaultContentType);
    this.cache = cache;
  }

  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    if (contentType != null)
      response.setContentType(contentType);
    serve(request, response, false);
  }

  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    serve(request, response, true);
  }

  private void serve(ServletRequest request, ServletResponse response, boolean include) throws ServletException, IOException
  {
    // Any other implementation of request or response, such as a wrapper of another class, goes
    // through includeGeneric.
    if (request instanceof DorbevelHttpServletRequest && response instanceof DorbevelHttpServletResponse)
      application.include(request, response, path, include, cache);
    else
      application.includeGeneric(request, response, path, include, cache);
  }
}
