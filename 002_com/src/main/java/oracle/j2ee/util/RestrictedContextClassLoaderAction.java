package oracle.j2ee.util;

import com.dorbevel.util.ByteString;

import java.security.ProtectionDomain;

import javax.naming.Context;

/**
 * Creates a web application's class loader that does not load the server's own packages (given
 * as internal name prefixes such as "com/dorbevel/") for the application.
 */
public class RestrictedContextClassLoaderAction extends ContextClassLoaderAction
{
  public RestrictedContextClassLoaderAction(ClassLoader parent, Context context, Context sourceContext, ProtectionDomain domain, ByteString[] restrictedPackages)
  {
    super(parent, context, sourceContext, domain);
    // Set after super() because the base constructor takes no packages. run() passes this field to
    // the new loader.
    this.restrictedPackages = restrictedPackages;
  }
}
