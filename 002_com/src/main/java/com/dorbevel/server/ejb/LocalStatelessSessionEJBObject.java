package com.dorbevel.server.ejb;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/**
 * Base of the generated local EJB objects of stateless session beans.
 */
public abstract class LocalStatelessSessionEJBObject extends StatelessSessionEJBObject implements EJBLocalObject
{
  public LocalStatelessSessionEJBObject(StatelessSessionEJBHome home)
  {
    super(home);
  }

  public EJBLocalHome getEJBLocalHome()
  {
    // The stateless home itself serves as the local home.
    return (EJBLocalHome)home;
  }

  public Object getPrimaryKey()
  {
    // Always throws, because session beans have no primary key.
    throw new EJBException("Session beans have no primary key");
  }

  /**
   * Stateless instances belong to the pool; removing the shared object has no effect.
   */
  public void remove() throws RemoveException
  {
  }

  public boolean isIdentical(EJBLocalObject other)
  {
    // All objects of one stateless home are identical, since any pooled instance serves any call.
    return other instanceof StatelessSessionEJBObject && ((StatelessSessionEJBObject)other).home == home;
  }
}
