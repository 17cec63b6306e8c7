/*
 * Lets deployment code list, add and remove a component's resource-ref and resource-env-ref
 * entries, the two kinds kept in separate lists.
 */
package com.dorbevel.server.deployment;

import java.util.List;

/**
 * A deployed component holding resource-ref and resource-env-ref elements.
 */
public interface ResourceReferenceContainer
{
  List getResourceReferences();

  List getResourceEnvironmentReferences();

  void addResourceReference(ResourceReference reference);

  void removeResourceReference(ResourceReference reference);

  void addResourceEnvironmentReference(ResourceEnvironmentReference reference);

  void removeResourceEnvironmentReference(ResourceEnvironmentReference reference);
}
