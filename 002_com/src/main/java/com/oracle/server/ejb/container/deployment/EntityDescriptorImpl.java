/*
 * Holds, through plain setters, the deployment facts of one entity bean and answers the
 * ContainerEntityDescriptor queries from them. These facts are the names of its generated classes,
 * its interface Class objects and names, its persistence flags, its data source and its
 * persistence-manager descriptor. Nothing is computed or checked when a value is set, so a query
 * made before its setter returns null or false. The local and remote queries look at the Class
 * fields, while the name queries look only at the name fields, so both kinds must be set to agree.
 */
package com.oracle.server.ejb.container.deployment;

/**
 * The description of an entity that the EJB container hands to the code generators of
 * pluggable persistence managers.
 */
public class EntityDescriptorImpl implements ContainerEntityDescriptor
{
  /**
   * Kept exactly as given; no method here reads inside it.
   */
  private com.dorbevel.server.ejb.deployment.EntityBeanDescriptor entityBeanDescriptor;
  private String concreteBeanClassName;
  private String localImplClassName;
  private String remoteImplClassName;
  private String homeImplClassName;
  private String localHomeImplClassName;
  private boolean ejb20;
  /**
   * Answered by isContainerManaged; false until setCMP(true) is called.
   */
  private boolean cmp;
  private ClassLoader wrapperClassLoader;
  private String beanName;
  private java.util.Properties pmMetaData;
  private Class ejbClass;
  /**
   * Decides isRemoteDefined: null means no remote view, even when remoteIntfName is set.
   */
  private Class remoteIntfClass;
  /**
   * Returned by getRemoteName, independently of remoteIntfClass.
   */
  private String remoteIntfName;
  /**
   * Decides isLocalDefined; localIntfName has no effect on it.
   */
  private Class localIntfClass;
  private String localIntfName;
  private Class homeIntfClass;
  /**
   * Returned by getHomeName, independently of homeIntfClass.
   */
  private String homeIntfName;
  private Class localHomeIntfClass;
  private String localHomeIntfName;
  private String primaryKeyClassName;
  private String primaryKeyFieldName;
  private java.util.Collection finderDescriptors;
  private java.util.List relationshipDescriptors;
  /**
   * Shared by setDSName and getDataSourceName, so code generators that replace the name through
   * the interface see their own value on the next read.
   */
  private String dsName;
  /**
   * Filled by the String overload of setPMDescriptor, while pmDescriptor is filled by the other
   * overload; neither overload touches the other's field.
   */
  private String pmDescriptorName;
  private com.dorbevel.server.ejb.deployment.PersistenceManagerDescriptor pmDescriptor;

  public void setEntityBeanDescriptor(com.dorbevel.server.ejb.deployment.EntityBeanDescriptor value)
  {
    entityBeanDescriptor = value;
  }

  public com.dorbevel.server.ejb.deployment.EntityBeanDescriptor getEntityBeanDescriptor()
  {
    return entityBeanDescriptor;
  }

  public void setConcreteBeanClassName(String value)
  {
    concreteBeanClassName = value;
  }

  public String getConcreteBeanClassName()
  {
    return concreteBeanClassName;
  }

  public void setLocalImplClassName(String value)
  {
    localImplClassName = value;
  }

  public String getLocalImplClassName()
  {
    return localImplClassName;
  }

  public void setRemoteImplClassName(String value)
  {
    remoteImplClassName = value;
  }

  public String getRemoteImplClassName()
  {
    return remoteImplClassName;
  }

  public void setHomeImplClassName(String value)
  {
    homeImplClassName = value;
  }

  public String getHomeImplClassName()
  {
    return homeImplClassName;
  }

  public void setLocalHomeImplClassName(String value)
  {
    localHomeImplClassName = value;
  }

  public String getLocalHomeImplClassName()
  {
    return localHomeImplClassName;
  }

  public void setEJB20(boolean value)
  {
    ejb20 = value;
  }

  public void setCMP(boolean value)
  {
    cmp = value;
  }

  public void setWrapperClassLoader(ClassLoader value)
  {
    wrapperClassLoader = value;
  }

  public void setBeanName(String value)
  {
    beanName = value;
  }

  public String getBeanName()
  {
    return beanName;
  }

  public void setPMMetaData(java.util.Properties value)
  {
    pmMetaData = value;
  }

  public void setEJBClass(Class value)
  {
    ejbClass = value;
  }

  public Class getEJBClass()
  {
    return ejbClass;
  }

  public void setRemoteIntfClass(Class value)
  {
    remoteIntfClass = value;
  }

  public Class getRemoteIntfClass()
  {
    return remoteIntfClass;
  }

  public void setRemoteIntfName(String value)
  {
    remoteIntfName = value;
  }

  public void setLocalIntfClass(Class value)
  {
    localIntfClass = value;
  }

  public Class getLocalIntfClass()
  {
    return localIntfClass;
  }

  public void setLocalIntfName(String value)
  {
    localIntfName = value;
  }

  public void setHomeIntfClass(Class value)
  {
    homeIntfClass = value;
  }

  public Class getHomeIntfClass()
  {
    return homeIntfClass;
  }

  public void setHomeIntfName(String value)
  {
    homeIntfName = value;
  }

  public void setLocalHomeIntfClass(Class value)
  {
    localHomeIntfClass = value;
  }

  public Class getLocalHomeIntfClass()
  {
    return localHomeIntfClass;
  }

  public void setLocalHomeIntfName(String value)
  {
    localHomeIntfName = value;
  }

  public void setPrimaryKeyClassName(String value)
  {
    primaryKeyClassName = value;
  }

  public void setPrimaryKeyFieldName(String value)
  {
    primaryKeyFieldName = value;
  }

  public void setFinderDescriptors(java.util.Collection value)
  {
    finderDescriptors = value;
  }

  public void setRelationshipDescriptors(java.util.List value)
  {
    relationshipDescriptors = value;
  }

  /**
   * The overload is chosen by argument type at compile time; this one records only the name and
   * leaves pmDescriptor as it was.
   */
  public void setPMDescriptor(String name)
  {
    pmDescriptorName = name;
  }

  public void setPMDescriptor(com.dorbevel.server.ejb.deployment.PersistenceManagerDescriptor descriptor)
  {
    pmDescriptor = descriptor;
  }

  public void setDSName(String name)
  {
    dsName = name;
  }

  public String getDataSourceName()
  {
    return dsName;
  }

  /**
   * Returns the value given to setHomeIntfName, not the name of homeIntfClass; null until that
   * setter runs.
   */
  public String getHomeName()
  {
    return homeIntfName;
  }

  /**
   * Returns the value given to setRemoteIntfName; it may be non-null while isRemoteDefined is
   * false.
   */
  public String getRemoteName()
  {
    return remoteIntfName;
  }

  /**
   * A local view counts as defined only once a Class was set; a name set alone does not count.
   */
  public boolean isLocalDefined()
  {
    return localIntfClass != null;
  }

  /**
   * True only once setRemoteIntfClass received a non-null Class.
   */
  public boolean isRemoteDefined()
  {
    return remoteIntfClass != null;
  }

  public boolean isContainerManaged()
  {
    return cmp;
  }
}
