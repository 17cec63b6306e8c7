// Stands in for the CMP entity descriptor of the J2EE reference implementation's deployment model (com.sun.enterprise.deployment.EjbCMPEntityDescriptor).
package com.sun.enterprise.deployment;

import java.util.Collection;

/**
 * A CMP entity with its queries and its persistence descriptor.
 */
public class EjbCMPEntityDescriptor extends EjbEntityDescriptor
{
  private final Collection queries;
  private final PersistenceDescriptor persistenceDescriptor = new PersistenceDescriptor();

  public EjbCMPEntityDescriptor(String name, Collection queries)
  {
    super(name);
    this.queries = queries;
  }

  public PersistenceDescriptor getPersistenceDescriptor()
  {
    return persistenceDescriptor;
  }
}
