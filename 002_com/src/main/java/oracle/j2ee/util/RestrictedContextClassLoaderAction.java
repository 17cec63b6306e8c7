package oracle.j2ee.util;

import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.util.ByteString;

import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import javax.naming.Context;

/**
 * Creates a web application's class loader that does not load the server's own packages (given
 * as internal name prefixes such as "com/dorbevel/") for the application.
 */
public class RestrictedContextClassLoaderAction implements PrivilegedAction
{
  private final ClassLoader parent;
  private final Context context;
  private final Context sourceContext;
  private final ProtectionDomain domain;
  private final ByteString[] restrictedPackages;

  public RestrictedContextClassLoaderAction(ClassLoader parent, Context context, Context sourceContext, ProtectionDomain domain, ByteString[] restrictedPackages)
  {
    this.parent = parent;
    this.context = context;
    this.sourceContext = sourceContext;
    this.domain = domain;
    this.restrictedPackages = restrictedPackages;
  }

  public Object run()
  {
    ContextClassLoader loader = new ContextClassLoader(parent, restrictedPackages);
    if (context != null)
      loader.addContext(context, sourceContext, domain);
    return loader;
  }
}
