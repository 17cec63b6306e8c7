/*
 * Portable EJB metadata that holds the home as a stub and narrows it when asked.
 */
package com.oracle.ejb.portable;

import com.dorbevel.server.ejb.DorbevelEJBMetaData;

import javax.ejb.EJBHome;
import javax.rmi.PortableRemoteObject;

/**
 * Portable metadata: it carries the home's CORBA stub instead of the home.
 */
public class EJBMetaDataImpl extends DorbevelEJBMetaData
{
  private final Object homeStub;

  public EJBMetaDataImpl(Object homeStub, Class homeClass, Class remoteClass, Class primaryKeyClass,
                         boolean session, boolean statelessSession)
  {
    // No home object is given to the superclass, which takes the remote class before the home
    // class.
    super(null, remoteClass, homeClass, primaryKeyClass, session, statelessSession, 0, 0);
    this.homeStub = homeStub;
  }

  public EJBHome getEJBHome()
  {
    // Narrowing the stub to homeClass yields a typed home on each call.
    return (EJBHome)PortableRemoteObject.narrow(homeStub, homeClass);
  }
}
