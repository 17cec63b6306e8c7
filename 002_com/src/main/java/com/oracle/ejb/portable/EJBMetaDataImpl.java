package com.oracle.ejb.portable;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.rmi.PortableRemoteObject;

/**
 * Portable metadata: it carries the home's CORBA stub instead of the home.
 */
public class EJBMetaDataImpl implements EJBMetaData, Serializable
{
  private final Object homeStub;
  private final Class homeClass;
  private final Class remoteClass;
  private final Class primaryKeyClass;
  private final boolean session;
  private final boolean statelessSession;

  public EJBMetaDataImpl(Object homeStub, Class homeClass, Class remoteClass, Class primaryKeyClass,
                         boolean session, boolean statelessSession)
  {
    this.homeStub = homeStub;
    this.homeClass = homeClass;
    this.remoteClass = remoteClass;
    this.primaryKeyClass = primaryKeyClass;
    this.session = session;
    this.statelessSession = statelessSession;
  }

  public EJBHome getEJBHome()
  {
    return (EJBHome)PortableRemoteObject.narrow(homeStub, homeClass);
  }

  public Class getHomeInterfaceClass()
  {
    return homeClass;
  }

  public Class getRemoteInterfaceClass()
  {
    return remoteClass;
  }

  public Class getPrimaryKeyClass()
  {
    if (session)
      throw new javax.ejb.EJBException("Session beans have no primary key");
    return primaryKeyClass;
  }

  public boolean isSession()
  {
    return session;
  }

  public boolean isStatelessSession()
  {
    return statelessSession;
  }
}
