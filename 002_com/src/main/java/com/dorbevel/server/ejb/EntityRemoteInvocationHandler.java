/*
 * Client proxy handler for one entity that recovers by fetching a fresh home through the
 * superclass and calling its findByPrimaryKey with the stored key.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIConnection;

import java.lang.reflect.Method;

/**
 * Client proxy for one entity. Recovery finds the entity again by its primary key through the
 * home at the binding path.
 */
public class EntityRemoteInvocationHandler
  extends EJBHomeRemoteInvocationHandler
{
  protected Object primaryKey;

  public EntityRemoteInvocationHandler(RMIConnection connection, String bindingPath, Object primaryKey)
  {
    super(connection, bindingPath);
    this.primaryKey = primaryKey;
  }

  protected DorbevelRemote getFreshObject() throws Throwable
  {
    Object home = super.getFreshObject();
    // With no home there is nothing to find, so recovery yields null instead of throwing.
    if (home == null)
      return null;
    Method finder = null;
    Method[] methods = home.getClass().getMethods();
    // Unlike EntityHandle, this loop keeps the last matching method, not the first. Reflection
    // failures propagate as Throwable, including the finder's own exceptions wrapped in
    // InvocationTargetException.
    for (int i = 0; i < methods.length; i++)
      if (methods[i].getName().equals("findByPrimaryKey") && methods[i].getParameterTypes().length == 1)
        finder = methods[i];
    if (finder == null)
      return null;
    return (DorbevelRemote)finder.invoke(home, new Object[] {primaryKey});
  }

  public int hashCode()
  {
    // Only the key is hashed, so handlers for equal keys under different binding paths share a
    // hash code.
    return primaryKey == null ? 0 : primaryKey.hashCode();
  }
}
