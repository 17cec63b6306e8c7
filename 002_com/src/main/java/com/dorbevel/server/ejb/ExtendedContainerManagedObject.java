package com.dorbevel.server.ejb;

/**
 * A container-managed object that is kept in the entity cache and records its load state.
 */
public interface ExtendedContainerManagedObject extends ContainerManagedObject
{
  /**
   * Load states set by the generated persistence code.
   */
  public static final class State
  {
    public static final int k_new = 0;
    public static final int k_loaded = 1;
    public static final int k_removed = 2;
  }

  /**
   * Sets the load state, one of the State constants, together with the dirty flag.
   */
  void _setState(int state, boolean dirty);
}
