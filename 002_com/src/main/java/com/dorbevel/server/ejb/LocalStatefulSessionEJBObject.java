/*
 * Local-view base for stateful session EJB objects. Both constructors pass false as the last
 * superclass argument. The EJBLocalObject methods delegate to the remote-style _X methods, turning
 * a RemoteException into an EJBException or into false.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/**
 * Base of the generated local EJB objects of stateful session beans.
 */
public abstract class LocalStatefulSessionEJBObject extends StatefulSessionEJBObject implements EJBLocalObject
{
  public LocalStatefulSessionEJBObject(StatefulSessionContext context, User user)
  {
    super(context, user, false);
  }

  public LocalStatefulSessionEJBObject(StatefulSessionContext context, long id, long checksum, User user)
  {
    super(context, id, checksum, user, false);
  }

  public EJBLocalHome getEJBLocalHome()
  {
    return (EJBLocalHome)getMyHome();
  }

  public Object getPrimaryKey()
  {
    // Always throws, since session beans have no primary key to return.
    throw new EJBException("Session beans do not have primary keys");
  }

  public void remove() throws RemoveException
  {
    try
    {
      // A RemoteException from remove_X becomes an EJBException carrying only its message.
      remove_X();
    }
    catch (java.rmi.RemoteException e)
    {
      throw new EJBException(e.getMessage());
    }
  }

  public boolean isIdentical(EJBLocalObject other)
  {
    try
    {
      // An object of another class, or null, is never identical, and a RemoteException during the
      // comparison yields false rather than an exception.
      return other instanceof StatefulSessionEJBObject && isIdentical_X((StatefulSessionEJBObject)other);
    }
    catch (java.rmi.RemoteException e)
    {
      return false;
    }
  }
}
