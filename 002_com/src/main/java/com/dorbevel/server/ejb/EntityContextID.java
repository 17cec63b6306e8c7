/*
 * Hash key for an entity instance, equal when both ids hold the same home object and equal primary
 * keys.
 */
package com.dorbevel.server.ejb;

/**
 * Identity of an entity instance within a transaction: its home and primary key.
 */
public class EntityContextID
{
  public final AbstractEJBHome home;
  public final Object primaryKey;

  public EntityContextID(AbstractEJBHome home, Object primaryKey)
  {
    this.home = home;
    this.primaryKey = primaryKey;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof EntityContextID))
      return false;
    EntityContextID other = (EntityContextID)o;
    // Homes compare by identity, matching identityHashCode below, so two distinct home instances
    // never share an id even when their keys are equal.
    return home == other.home && (primaryKey == null ? other.primaryKey == null : primaryKey.equals(other.primaryKey));
  }

  public int hashCode()
  {
    return System.identityHashCode(home) ^ (primaryKey == null ? 0 : primaryKey.hashCode());
  }

  public String toString()
  {
    return home + ":" + primaryKey;
  }
}
