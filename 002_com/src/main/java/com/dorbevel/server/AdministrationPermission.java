/*
 * Models a single all-or-nothing administration permission: each instance is named
 * "administration" unless another name is given, implies any AdministrationPermission or
 * RMIPermission whatever its name, and equals any other AdministrationPermission, so neither the
 * name nor the action argument affects checks.
 */
package com.dorbevel.server;

import com.dorbevel.server.rmi.RMIPermission;

import java.security.BasicPermission;
import java.security.Permission;

public class AdministrationPermission extends java.security.BasicPermission
{
  public static final AdministrationPermission INSTANCE = new AdministrationPermission("administration");

  public AdministrationPermission()
  {
    this("administration");
  }

  public AdministrationPermission(String name)
  {
    this(name, null);
  }

  public AdministrationPermission(String name, String action)
  {
    super(name == null ? "administration": name);
  }

  public boolean implies(java.security.Permission p)
  {
    return ((p instanceof AdministrationPermission) ||
            (p instanceof com.dorbevel.server.rmi.RMIPermission));
  }

  public boolean equals(Object object)
  {
    return (object instanceof AdministrationPermission);
  }

  public String getActions()
  {
    return "administration";
  }

}
