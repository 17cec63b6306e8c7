/*
 * Puts a web-app's filters in front of a dispatcher's target. filter builds a fresh list on each
 * call: first the security filter, initialised once under the application lock, then each
 * filter-mapping matched by servlet name or by path prefix and suffix. A Chain then walks that
 * list, moving one index forward on every doFilter call until the target runs.
 * getRequestDispatcher skips the wrapper when the web-app has neither mappings nor a security
 * filter, and include bypasses the filters.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Runs a web-app's filters (the security filter first, then the filter-mappings matching the path
 * or the servlet) before a dispatcher's target.
 */
public class GenericFilterRequestDispatcher implements RequestDispatcher
{
  private final HttpApplication application;
  private final ByteString path;
  private final RequestDispatcher target;

  private GenericFilterRequestDispatcher(HttpApplication application, ByteString path, RequestDispatcher target)
  {
    this.application = application;
    this.path = path;
    this.target = target;
  }

  /**
   * target itself when the web-app has no filters, else target behind them.
   */
  public static RequestDispatcher getRequestDispatcher(HttpApplication application, DorbevelHttpServletRequest request,
                                                       ByteString path, RequestDispatcher target)
  {
    // With both fields null, filter would build an empty chain, so the target is returned without
    // a wrapper.
    if (application.filterMappings == null && application.securityFilter == null)
      return target;
    return new GenericFilterRequestDispatcher(application, path, target);
  }

  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    filter(application, path, null, request, response, target);
  }

  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    // Only forward runs filters; an include goes straight to the target.
    target.include(request, response);
  }

  /**
   * Passes the request through the filters for path (and servlet info, when given) and then to
   * target: a ServletRequestDispatcher's servlet is run directly, any other dispatcher forwarded to.
   */
  static void filter(HttpApplication application, ByteString path, ServletInstanceInfo info, ServletRequest request,
                     ServletResponse response, RequestDispatcher target)
    throws ServletException, IOException
  {
    List filters = new ArrayList();
    try
    {
      if (application.securityFilter != null)
      {
        // The lock ensures that concurrent first requests initialise the security filter only
        // once. The flag is read and set only inside the lock.
        synchronized (application)
        {
          if (!application.securityFilterInited)
          {
            application.securityFilter.init(new DorbevelFilterConfig(application, application.config.getSecurityFilterProperties(), "security-filter", null));
            application.securityFilterInited = true;
          }
        }
        filters.add(application.securityFilter);
      }
      RuntimeFilterMapping[] mappings = application.filterMappings;
      for (int i = 0; mappings != null && i < mappings.length; i++)
      {
        RuntimeFilterMapping m = mappings[i];
        // A mapping with a servlet name matches only when servlet info is given and the names are
        // equal. Otherwise its path pattern applies, and a null start or end matches anything. For
        // example, start "/admin" with a null end matches "/admin/x" but not "/user". A null path
        // matches no path mapping.
        boolean matches = m.servletName != null
          ? info != null && m.servletName.equals(info.name)
          : path != null && (m.start == null || path.startsWith(m.start)) && (m.end == null || path.endsWith(m.end));
        if (matches)
          filters.add(application.getFilterConfig(m.filter).instance);
      }
    }
    catch (InstantiationException e)
    {
      throw new ServletException(e.getMessage());
    }
    // The array keeps the build order: the security filter first, then matching mappings in the
    // order the web-app lists them.
    new Chain((Filter[]) filters.toArray(new Filter[filters.size()]), target).doFilter(request, response);
  }

  private static class Chain implements FilterChain
  {
    private final Filter[] filters;
    private final RequestDispatcher target;
    /**
     * Index of the next filter to call. Each doFilter uses one, so a filter that calls
     * chain.doFilter passes control to the next one. A filter that never calls it stops the
     * request before the target.
     */
    private int next;

    Chain(Filter[] filters, RequestDispatcher target)
    {
      this.filters = filters;
      this.target = target;
    }

    public void doFilter(ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
      // After the last filter, a ServletRequestDispatcher's servlet is run through service; any
      // other target is forwarded to.
      if (next < filters.length)
        filters[next++].doFilter(request, response, this);
      else if (target instanceof ServletRequestDispatcher)
        ((ServletRequestDispatcher) target).service(request, response);
      else
        target.forward(request, response);
    }
  }
}
