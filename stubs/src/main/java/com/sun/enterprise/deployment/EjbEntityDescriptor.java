// Stands in for the entity bean descriptor of the J2EE reference implementation's deployment model (com.sun.enterprise.deployment.EjbEntityDescriptor).
package com.sun.enterprise.deployment;

/**
 * An entity bean, by name.
 */
public class EjbEntityDescriptor
{
  private final String name;

  public EjbEntityDescriptor(String name)
  {
    this.name = name;
  }
}
