package com.dorbevel.server.administration;

import javax.ejb.EJBHome;

/**
 * Resolves the references of a deployed component that name no location.
 */
public interface ResourceFinder
{
  /** The home of the bean an ejb-ref without location refers to, or null. */
  EJBHome getEJBHome(String name, String homeName, String remoteName, String type, String link, boolean local);

  /** The default location for a resource reference of the given type, or null. */
  String getLocation(String name, String type);
}
