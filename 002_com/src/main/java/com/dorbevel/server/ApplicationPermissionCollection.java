/*
 * Checks a permission first against the ones added to this collection and then, when the
 * application has a permissions set, against that set.
 */
package com.dorbevel.server;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;

/**
 * Permissions of code of an application: the ones added here plus the application's default
 * permissions.
 */
public class ApplicationPermissionCollection extends PermissionCollection
{
  private final Application application;
  private final Permissions permissions = new Permissions();

  public ApplicationPermissionCollection(Application application)
  {
    this.application = application;
  }

  public void add(Permission permission)
  {
    permissions.add(permission);
  }

  public boolean implies(Permission permission)
  {
    // Either source is enough to grant; a null application set is simply skipped.
    return permissions.implies(permission) || (application.permissions != null && application.permissions.implies(permission));
  }

  public Enumeration elements()
  {
    // Only the added permissions are enumerated, not the application's own.
    return permissions.elements();
  }
}
