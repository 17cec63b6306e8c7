package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * Base of the generated remote EJB objects of stateless session beans.
 */
public abstract class RemoteStatelessSessionEJBObject extends StatelessSessionEJBObject implements EJBObject
{
  public RemoteStatelessSessionEJBObject(StatelessSessionEJBHome home)
  {
    super(home);
  }

  public EJBHome getEJBHome() throws RemoteException
  {
    return (EJBHome)home;
  }

  public Object getPrimaryKey() throws RemoteException
  {
    // Remote clients get a RemoteException where the local view throws EJBException.
    throw new OrionRemoteException("Session beans have no primary key");
  }

  /**
   * Stateless instances belong to the pool; removing the shared object has no effect.
   */
  public void remove() throws RemoteException, RemoveException
  {
  }

  public Handle getHandle() throws RemoteException
  {
    // false marks a handle for the remote view. This object is passed along, so the handle needs
    // no lookup until it has been deserialized.
    return new StatelessSessionHandle(home.getBindingPath(), false, this);
  }

  public boolean isIdentical(EJBObject other) throws RemoteException
  {
    // The objects are identical when other is this object or its handle names the same home path.
    // other.getHandle() may itself throw RemoteException.
    return other == this || (other != null && other.getHandle() instanceof StatelessSessionHandle
      && home.getBindingPath().equals(((StatelessSessionHandle)other.getHandle()).bindingPath));
  }
}
