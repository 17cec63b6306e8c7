/*
 * Builds a new ApplicationContextClassLoader for the stored server on each run, as a
 * PrivilegedAction so it can be created under AccessController.doPrivileged.
 */
package oracle.j2ee.util;

import com.dorbevel.server.ApplicationContextClassLoader;
import com.dorbevel.server.ApplicationServer;

import java.security.PrivilegedAction;

/**
 * Creates the context class loader of the server's thread pools.
 */
public class ApplicationContextClassLoaderAction implements PrivilegedAction
{
  private final ApplicationServer server;

  public ApplicationContextClassLoaderAction(ApplicationServer server)
  {
    this.server = server;
  }

  public Object run()
  {
    return new ApplicationContextClassLoader(server);
  }
}
