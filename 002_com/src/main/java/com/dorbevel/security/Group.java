package com.dorbevel.security;

import java.security.Permission;

/**
 * A named group of users holding permissions that its members get.
 */
public interface Group
{
  public String getName();

  public String getDescription();

  public void setDescription(String description);

  /**
   * A permission added here is held by every member of the group.
   */
  public void addPermission(Permission permission);

  public void removePermission(Permission permission);

  public boolean hasPermission(Permission permission);
}
