package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Handle of a stateful session: the home path, session id and checksum. The session is found
 * again through the home bound at the path.
 */
public class StatefulSessionHandle implements Handle, Serializable
{
  public String homePath;
  public long id;
  public long checksum;
  /**
   * Transient, so it is null after deserialization and getEJBObject finds the session again.
   */
  protected transient EJBObject object;

  public StatefulSessionHandle(EJBObject object)
  {
    this.object = object;
  }

  public EJBObject getEJBObject() throws RemoteException
  {
    // The lookup runs once. Later calls return the cached object.
    if (object == null)
    {
      try
      {
        SessionContainer home = (SessionContainer)new InitialContext().lookup(homePath);
        object = home.getRemoteSession(id, checksum);
      }
      catch (NamingException e)
      {
        throw new OrionRemoteException("Error looking up EJBHome at location '" + homePath + "'", e);
      }
      // A home that knows no session with this id and checksum yields null. That is reported as
      // NoSuchObjectException, not returned.
      if (object == null)
        throw new java.rmi.NoSuchObjectException("Session " + id + " not found at '" + homePath + "'");
    }
    return object;
  }
}
