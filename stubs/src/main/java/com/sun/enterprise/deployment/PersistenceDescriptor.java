// Stands in for the CMP persistence descriptor of the J2EE reference implementation's EJB QL compiler (com.sun.enterprise.deployment.PersistenceDescriptor).
package com.sun.enterprise.deployment;

/**
 * The persistence side of a CMP entity as the EJB QL compiler sees it, linked back to the
 * server's own entity descriptor.
 */
public class PersistenceDescriptor
{
  private Object oc4jEntity;

  public void setOc4jEntity(Object entity)
  {
    oc4jEntity = entity;
  }
}
