package oracle.j2ee.util;

import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextLocation;
import com.dorbevel.server.http.JSPPageCompilationContext;
import com.dorbevel.util.ByteString;

import java.net.URL;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import javax.naming.Context;

/**
 * Creates a development-mode web application class loader: like the restricted one, and it
 * compiles changed sources from the source context with the given compiler before loading.
 */
public class CompilingClassLoaderAction implements PrivilegedAction
{
  private final ClassLoader parent;
  private final ContextLocation[] locations;
  private final URL[] urls;
  private final ProtectionDomain domain;
  private final Context sourceContext;
  private final ByteString[] restrictedPackages;
  private final LinkedCompiler compiler;
  private final JSPPageCompilationContext compilationContext;

  public CompilingClassLoaderAction(ClassLoader parent, ContextLocation[] locations, URL[] urls, ProtectionDomain domain,
                                    Context sourceContext, ByteString[] restrictedPackages, LinkedCompiler compiler,
                                    JSPPageCompilationContext compilationContext)
  {
    this.parent = parent;
    this.locations = locations;
    this.urls = urls;
    this.domain = domain;
    this.sourceContext = sourceContext;
    this.restrictedPackages = restrictedPackages;
    this.compiler = compiler;
    this.compilationContext = compilationContext;
  }

  public Object run()
  {
    ContextClassLoader loader = new ContextClassLoader(parent, locations, urls, domain, restrictedPackages);
    loader.setCompiler(compiler, sourceContext, compilationContext);
    return loader;
  }
}
