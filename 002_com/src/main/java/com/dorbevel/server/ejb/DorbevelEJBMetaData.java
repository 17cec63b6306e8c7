/*
 * Holds the fixed facts about one bean's remote view and answers the EJBMetaData queries from
 * them. The second constructor copies every field of another instance and replaces only the major
 * and minor numbers.
 */
package com.dorbevel.server.ejb;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

/**
 * The metadata of a bean's remote view.
 */
public class DorbevelEJBMetaData implements EJBMetaData, Serializable
{
  protected EJBHome home;
  protected Class remoteClass;
  protected Class homeClass;
  protected Class primaryKeyClass;
  protected boolean session;
  protected boolean statelessSession;
  /**
   * The version pair. Either constructor sets it, and the copy constructor is how the same
   * metadata is produced under a different pair.
   */
  protected int major;
  protected int minor;

  public DorbevelEJBMetaData(EJBHome home, Class remoteClass, Class homeClass, Class primaryKeyClass,
                             boolean session, boolean statelessSession, int major, int minor)
  {
    this.home = home;
    this.remoteClass = remoteClass;
    this.homeClass = homeClass;
    this.primaryKeyClass = primaryKeyClass;
    this.session = session;
    this.statelessSession = statelessSession;
    this.major = major;
    this.minor = minor;
  }

  /**
   * A copy of other with another version.
   */
  public DorbevelEJBMetaData(DorbevelEJBMetaData other, int major, int minor)
  {
    this(other.home, other.remoteClass, other.homeClass, other.primaryKeyClass, other.session,
         other.statelessSession, major, minor);
  }

  public EJBHome getEJBHome()
  {
    return home;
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
    // A session bean throws here instead of returning the stored key class, so callers that might
    // see session metadata must check isSession first.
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
