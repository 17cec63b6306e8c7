package com.dorbevel.server.ejb;

/**
 * The identity generator an entity home uses when none is configured; it belongs to the home's
 * container.
 */
public class DefaultIdentityGenerator implements IdentityGenerator
{
  protected final EJBContainer container;

  /**
   * The container is fixed for the generator's lifetime.
   */
  public DefaultIdentityGenerator(EJBContainer container)
  {
    this.container = container;
  }
}
