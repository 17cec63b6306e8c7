package com.oracle.server.ejb.container.deployment;

/**
 * An entity as the code generators of pluggable persistence managers see it.
 */
public interface ContainerEntityDescriptor
{
  String getHomeName();

  String getRemoteName();

  boolean isLocalDefined();

  boolean isRemoteDefined();

  boolean isContainerManaged();

  String getDataSourceName();

  void setDSName(String name);
}
