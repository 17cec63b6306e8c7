/*
 * Sets the given thread's context class loader when run, as a privileged action; run always
 * returns null.
 */
package oracle.j2ee.util;

import java.security.PrivilegedAction;

public class SetContextClassLoaderAction implements PrivilegedAction
{
  private final Thread thread;
  private final ClassLoader loader;

  public SetContextClassLoaderAction(Thread thread, ClassLoader loader)
  {
    this.thread = thread;
    this.loader = loader;
  }

  public Object run()
  {
    thread.setContextClassLoader(loader);
    return null;
  }
}
