/*
 * Wraps RMIClassLoader.getInstance in a PrivilegedAction: run passes the stored parent,
 * connection, application name and code source through unchanged and returns the loader that
 * getInstance yields.
 */
package oracle.j2ee.util;

import com.dorbevel.server.rmi.RMIClassLoader;
import com.dorbevel.server.rmi.RMIConnection;

import java.security.CodeSource;
import java.security.PrivilegedAction;

/**
 * Gets a loader that fetches an application's classes over an RMI connection.
 */
public class RMIClassLoaderAction implements PrivilegedAction
{
  private final ClassLoader parent;
  private final RMIConnection connection;
  private final String applicationName;
  private final CodeSource codeSource;

  public RMIClassLoaderAction(ClassLoader parent, RMIConnection connection, String applicationName, CodeSource codeSource)
  {
    this.parent = parent;
    this.connection = connection;
    this.applicationName = applicationName;
    this.codeSource = codeSource;
  }

  /**
   * Looked up again on each run; this action keeps no loader of its own.
   */
  public Object run()
  {
    return RMIClassLoader.getInstance(parent, connection, applicationName, codeSource);
  }
}
