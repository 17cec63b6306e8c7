package com.dorbevel.net;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader over one URL that falls back to the parent; flush replaces it, so classes
 * changed at the URL load anew.
 */
public class DynamicClassLoaderContext
{
  private final URL url;
  private final ClassLoader parent;
  /**
   * Replaced by flush, so read it anew rather than keep it to see reloaded classes.
   */
  public ClassLoader classLoader;

  public DynamicClassLoaderContext(URL url, ClassLoader parent)
  {
    this.url = url;
    this.parent = parent;
    flush();
  }

  /**
   * Classes loaded earlier through the old loader keep their old definitions.
   */
  public synchronized void flush()
  {
    classLoader = new URLClassLoader(new URL[] { url }, parent);
  }

  public String toString()
  {
    return url.toString();
  }
}
