package com.dorbevel.server;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.deployment.SecurityRole;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A set of security roles resolved against a user manager: tells whether a user (from an address)
 * is in any of them by user name, group membership or run-as role.
 */
public class RuntimeSecurityRole
{
  private final UserManager userManager;
  private final Set roles;

  public RuntimeSecurityRole(UserManager userManager, Set roles)
  {
    this.userManager = userManager;
    this.roles = roles;
  }

  public boolean impliesUser(User user, AddressContainer address)
  {
    for (Iterator i = roles.iterator(); i.hasNext();)
    {
      SecurityRole role = (SecurityRole) i.next();
      AccessRegionSet mask = role.getAccessMask();
      // The mask is checked first, so an address filter limits even roles that imply everyone.
      if (mask != null && address != null && !mask.allow(address.getInetAddress())) continue;
      if (role.impliesAll()) return true;
      if (user == null) continue;
      // A RoleUser is accepted by its role alone, without looking at user or group lists.
      if (user instanceof RoleUser && role.equals(((RoleUser) user).getRole())) return true;
      if (role.getUsers().contains(user.getName())) return true;
      List groups = role.getGroups();
      for (int j = 0; j < groups.size(); j++)
      {
        // Group names are resolved through the user manager. Without one, or for an unknown name,
        // groups grant nothing; membership is asked of the user.
        Group group = userManager == null ? null : userManager.getGroup((String) groups.get(j));
        if (group != null && user.isMemberOf(group)) return true;
      }
    }
    return false;
  }
}
