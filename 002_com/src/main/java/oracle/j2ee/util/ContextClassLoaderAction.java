/*
 * Builds a ContextClassLoader under parent each time run is called; subclasses swap the loader
 * type by overriding newLoader and set restrictedPackages before run. When a context was given, it
 * is registered with its source context and protection domain; otherwise the loader has no context
 * of its own.
 */
package oracle.j2ee.util;

import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.util.ByteString;

import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import javax.naming.Context;

/**
 * Creates a web application's class loader, loading from context (with its sources in
 * sourceContext) when one is given.
 */
public class ContextClassLoaderAction implements PrivilegedAction
{
  private final ClassLoader parent;
  private final Context context;
  private final Context sourceContext;
  private final ProtectionDomain domain;
  /**
   * Null here; set by subclass constructors and read only when run creates the loader.
   */
  ByteString[] restrictedPackages;

  public ContextClassLoaderAction(ClassLoader parent, Context context, Context sourceContext, ProtectionDomain domain)
  {
    this.parent = parent;
    this.context = context;
    this.sourceContext = sourceContext;
    this.domain = domain;
  }

  public Object run()
  {
    ContextClassLoader loader = newLoader(parent, restrictedPackages);
    if (context != null)
      loader.addContext(context, sourceContext, domain);
    return loader;
  }

  ContextClassLoader newLoader(ClassLoader parent, ByteString[] restrictedPackages)
  {
    return new ContextClassLoader(parent, restrictedPackages);
  }
}
