package com.dorbevel.security;

import java.security.Permission;
import java.security.Principal;
import java.util.Set;

/**
 * A user of a UserManager: a principal with a password, a description, group memberships and the
 * permissions of those groups.
 */
public interface User extends Principal
{
  public String getDescription();

  public void setDescription(String description);

  /**
   * True when password matches this user's password.
   */
  public boolean authenticate(String password);

  public String getPassword();

  public void setPassword(String password);

  /**
   * Joining a group gives the user that group's permissions.
   */
  public void addToGroup(Group group);

  public void removeFromGroup(Group group);

  public boolean isMemberOf(Group group);

  /**
   * The groups this user is a member of.
   */
  public Set getGroups();

  /**
   * Checks the permissions of the groups the user is a member of.
   */
  public boolean hasPermission(Permission permission);
}
