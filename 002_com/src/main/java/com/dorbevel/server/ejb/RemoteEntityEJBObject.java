package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * Base of the generated remote EJB objects of entity beans; with IIOP generation each is exported to the
 * ORB, so a home called over IIOP can return it.
 */
public abstract class RemoteEntityEJBObject extends EntityEJBObject implements EJBObject
{
  public RemoteEntityEJBObject(DorbevelEntityContext context, boolean init)
  {
    super(context, init);
    // The object is marked remote before it is exported to the ORB.
    isRemote = true;
    registerWithPOA();
  }

  public EJBHome getEJBHome() throws RemoteException
  {
    return (EJBHome)getMyHome();
  }

  public Object getPrimaryKey() throws RemoteException
  {
    return getPrimaryKey_X();
  }

  public Handle getHandle() throws RemoteException
  {
    // The handle holds the home's binding path and the primary key, with this object passed along.
    return new EntityHandle(getMyHome().getBindingPath(), getPrimaryKey_X(), this);
  }
}
