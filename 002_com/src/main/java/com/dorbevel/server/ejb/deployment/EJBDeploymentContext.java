package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.database.DatabaseSchema;

import java.util.Collection;

/**
* Provides access to various peices of deployment time information that beans
* need.
*/
public interface EJBDeploymentContext
{
  public BeanDescriptor getBeanByLocation(String value);

  /**
   * Interface names are passed as separate arguments. A failed lookup is reported as
   * InstantiationException.
   */
  public Collection getBeansByInterface(String home,String remote,String localhome,String local,boolean useCache)
    throws java.lang.InstantiationException;

  public String getProperCMTSourceName(String name);
  
  public DatabaseSchema getDatabaseSchema(String name)
    throws java.lang.InstantiationException;

}
