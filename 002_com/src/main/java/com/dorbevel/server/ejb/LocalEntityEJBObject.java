/*
 * Local-view base for entity EJB objects. It marks the object as not remote and adapts the
 * remote-style accessors to EJBLocalObject, whose methods declare no RemoteException.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;

/**
 * Base of the generated local EJB objects of entity beans.
 */
public abstract class LocalEntityEJBObject extends EntityEJBObject implements EJBLocalObject
{
  public LocalEntityEJBObject(DorbevelEntityContext context, boolean init)
  {
    super(context, init);
    // Set after the superclass constructor, so __begin takes the local path and reports a removed
    // entity with NoSuchObjectLocalException.
    isRemote = false;
  }

  public EJBLocalHome getEJBLocalHome()
  {
    return (EJBLocalHome)getMyHome();
  }

  public Object getPrimaryKey()
  {
    try
    {
      // A RemoteException from getPrimaryKey_X becomes an EJBException that keeps only its
      // message.
      return getPrimaryKey_X();
    }
    catch (RemoteException e)
    {
      throw new EJBException(e.getMessage());
    }
  }
}
