package oracle.oc4j.security;

import java.security.Permission;

/**
 * Security manager that grants every permission and prints each one checked, to find out which
 * permissions a deployment needs.
 */
public class PrintingSecurityManager extends SecurityManager
{
  /**
   * Returns normally for every permission, so nothing is ever denied; each check goes to standard
   * output.
   */
  public void checkPermission(Permission perm)
  {
    System.out.println("Permission checked: " + perm);
  }

  public void checkPermission(Permission perm, Object context)
  {
    checkPermission(perm);
  }
}
