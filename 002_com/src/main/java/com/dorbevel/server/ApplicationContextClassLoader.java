package com.dorbevel.server;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 * Context class loader of the server threads: delegates to the class loader of the application
 * the current thread works for, or to the server's library class loader.
 */
public class ApplicationContextClassLoader extends ClassLoader
{
  private final ApplicationServer server;

  /**
   * Parent is the loader of this class. It is used whenever no other loader applies.
   */
  public ApplicationContextClassLoader(ApplicationServer server)
  {
    super(ApplicationContextClassLoader.class.getClassLoader());
    this.server = server;
  }

  public ClassLoader getCurrentLoader()
  {
    ContextContainer container = ThreadState.getCurrentState().contextContainer;
    ClassLoader loader = container == null ? null : container.getClassLoader();
    if (loader == null && server != null) loader = server.getLibraryClassLoader();
    // Never returns this loader itself, which would make loadClass delegate to itself without end.
    return loader == null || loader == this ? getParent() : loader;
  }

  /**
   * All loading goes to the current loader, without asking the parent first. Classes are not
   * initialized here.
   */
  protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
  {
    Class c = Class.forName(name, false, getCurrentLoader());
    if (resolve) resolveClass(c);
    return c;
  }

  public URL getResource(String name)
  {
    return getCurrentLoader().getResource(name);
  }

  public Enumeration getResources(String name) throws IOException
  {
    return getCurrentLoader().getResources(name);
  }
}
