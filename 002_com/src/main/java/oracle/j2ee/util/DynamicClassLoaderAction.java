package oracle.j2ee.util;

import com.dorbevel.net.DynamicClassLoader;

import java.security.PrivilegedAction;

/**
 * Creates a loader for generated classes under the given parent.
 */
public class DynamicClassLoaderAction implements PrivilegedAction
{
  private final ClassLoader parent;

  public DynamicClassLoaderAction(ClassLoader parent)
  {
    this.parent = parent;
  }

  /**
   * Makes a new loader on every call; nothing is cached or shared here.
   */
  public Object run()
  {
    return new DynamicClassLoader(parent);
  }
}
