package com.oracle.server.ejb.container.deployment;

import java.util.List;

/**
 * A finder or select method of an entity with its EJB QL query.
 */
public class FinderDescriptorImpl
{
  private String ejbql;
  private boolean remoteQuery;
  private String methodName;
  private List methodParams;

  public void setEjbqlString(String ejbql)
  {
    // Keeps the given list itself, not a copy; later changes by the caller show here.
    this.ejbql = ejbql;
  }

  public void setIsRemoteQuery(boolean remoteQuery)
  {
    this.remoteQuery = remoteQuery;
  }

  public void setMethodName(String methodName)
  {
    this.methodName = methodName;
  }

  public void setMethodParams(List methodParams)
  {
    this.methodParams = methodParams;
  }
}
