package com.oracle.server.ejb.container;

import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

/**
 * What the code generators of an entity kept by a pluggable persistence manager get to know.
 */
public class DeploymentInfo
{
  private final ContainerEntityDescriptor entityDescriptor;

  public DeploymentInfo(ContainerEntityDescriptor entityDescriptor)
  {
    this.entityDescriptor = entityDescriptor;
  }

  public ContainerEntityDescriptor getEntityDescriptor()
  {
    return entityDescriptor;
  }
}
