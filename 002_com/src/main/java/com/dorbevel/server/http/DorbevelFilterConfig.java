/*
 * Gives a filter its name, its web-app as servlet context and its init parameters, which are read
 * from the map given at construction. The public fields carry the filter instance and its class
 * and source files with their timestamps for the code that loads and reloads the filter.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.http.deployment.FilterDescriptor;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * The FilterConfig of a filter of a web-app, holding the filter instance and, in development
 * mode, its class and source files for reloading.
 */
public class DorbevelFilterConfig implements FilterConfig
{
  private final HttpApplication application;
  private final Map initParameters;
  private final String name;

  public Filter instance;
  public File file;
  public long lastModified;
  public File sourceFile;
  public long sourceLastModified;
  public long lastModifiedCheck;

  public DorbevelFilterConfig(HttpApplication application, Map initParameters, String name, FilterDescriptor descriptor)
  {
    this.application = application;
    // A null map becomes the empty map, so getInitParameter returns null and getInitParameterNames
    // gives an empty enumeration instead of failing.
    this.initParameters = initParameters == null ? Collections.EMPTY_MAP : initParameters;
    this.name = name;
  }

  public String getFilterName()
  {
    return name;
  }

  public ServletContext getServletContext()
  {
    return application;
  }

  public String getInitParameter(String name)
  {
    return (String) initParameters.get(name);
  }

  public Enumeration getInitParameterNames()
  {
    return Collections.enumeration(initParameters.keySet());
  }
}
