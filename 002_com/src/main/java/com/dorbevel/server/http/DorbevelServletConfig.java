/*
 * Supplies a servlet's ServletConfig: the servlet name, the owning web-app as its ServletContext,
 * and init parameters from a map that is never null after construction, so both lookups work even
 * when a servlet declares no parameters.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The ServletConfig of a servlet of a web-app: its name and init parameters (null for none).
 */
public class DorbevelServletConfig implements ServletConfig
{
  private final HttpApplication application;
  private final Map initParameters;
  private final ByteString name;

  public DorbevelServletConfig(HttpApplication application, Map initParameters, ByteString name)
  {
    this.application = application;
    // A null map becomes the shared empty map, so getInitParameter returns null and
    // getInitParameterNames yields an empty enumeration.
    this.initParameters = initParameters == null ? Collections.EMPTY_MAP : initParameters;
    this.name = name;
  }

  public String getServletName()
  {
    return name.toString();
  }

  public ServletContext getServletContext()
  {
    return application;
  }

  public String getInitParameter(String name)
  {
    // The map's values are cast to String, so any other value type would throw ClassCastException
    // here.
    return (String) initParameters.get(name);
  }

  public Enumeration getInitParameterNames()
  {
    return Collections.enumeration(initParameters.keySet());
  }
}
