package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIConnection;

import java.lang.reflect.Method;

/**
 * Client proxy for a stateless session. Any instance will do, so recovery creates a new one
 * through the home at the binding path.
 */
public class StatelessSessionRemoteInvocationHandler
  extends EJBHomeRemoteInvocationHandler
{
  public StatelessSessionRemoteInvocationHandler(RMIConnection connection, String bindingPath)
  {
    super(connection, bindingPath);
  }

  protected DorbevelRemote getFreshObject() throws Throwable
  {
    Object home = super.getFreshObject();
    if (home == null)
      return null;
    // Calls the no-argument create. Any instance serves, since stateless sessions hold no client
    // state. Exceptions from create arrive wrapped in InvocationTargetException.
    Method create = home.getClass().getMethod("create", new Class[0]);
    return (DorbevelRemote)create.invoke(home, new Object[0]);
  }

  public int hashCode()
  {
    // Handlers for the same home path hash alike. A null path hashes to 0.
    return bindingPath == null ? 0 : bindingPath.hashCode();
  }
}
