package com.dorbevel.server.ejb;

import java.io.Serializable;

/**
 * Written by EJBOutputStream in place of an entity reference; EJBInputStream finds the entity
 * again by home path and primary key.
 */
public class EntityBeanReferenceHolder implements Serializable
{
  public String homePath;
  /**
   * The key must itself be serializable, since it is written along with the holder.
   */
  public Object primaryKey;
}
