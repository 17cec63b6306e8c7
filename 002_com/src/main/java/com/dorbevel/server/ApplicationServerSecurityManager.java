package com.dorbevel.server;

import java.security.Permission;

/**
 * Security manager installed while the server runs secure layers; checks permissions against the
 * policy only in secure mode.
 */
public class ApplicationServerSecurityManager extends SecurityManager
{
  private final boolean secure;

  public ApplicationServerSecurityManager(boolean secure)
  {
    this.secure = secure;
  }

  public void checkPermission(Permission perm)
  {
    if (secure) super.checkPermission(perm);
  }

  public void checkPermission(Permission perm, Object context)
  {
    if (secure) super.checkPermission(perm, context);
  }
}
