package oracle.j2ee.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.PrivilegedAction;

/**
 * Creates a loader over library URLs. A local-first loader looks in its own URLs before asking
 * its parent, so libraries there take precedence over the parent's classes.
 */
public class URLClassLoaderAction implements PrivilegedAction
{
  private final URL[] urls;
  private final ClassLoader parent;
  private final boolean localFirst;

  public URLClassLoaderAction(URL[] urls, ClassLoader parent)
  {
    this(urls, parent, false);
  }

  public URLClassLoaderAction(URL[] urls, ClassLoader parent, boolean localFirst)
  {
    this.urls = urls;
    this.parent = parent;
    this.localFirst = localFirst;
  }

  public Object run()
  {
    if (!localFirst)
      return new URLClassLoader(urls, parent);
    return new URLClassLoader(urls, parent)
    {
      // Local-first order: a class already loaded, then this loader's own URLs, then the parent.
      protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
      {
        Class type = findLoadedClass(name);
        // java.* classes are never looked up locally. The JVM refuses to define them in other
        // loaders, so they always come from the parent.
        if (type == null && !name.startsWith("java."))
        {
          try
          {
            type = findClass(name);
          }
          catch (ClassNotFoundException e)
          {
            // Not found locally is not an error; it falls through to normal parent delegation
            // below.
            type = null;
          }
        }
        if (type == null)
          return super.loadClass(name, resolve);
        if (resolve)
          resolveClass(type);
        return type;
      }
    };
  }
}
