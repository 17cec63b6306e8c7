package com.dorbevel.server.ejb;

/**
 * Base of the generated homes of entity beans that the container keeps in a database; the
 * descriptor gives it its data source container, locking mode and write access. It names the remote
 * EntityContainer itself, as rmic -iiop takes a remote class only with a remote interface of its own.
 */
public abstract class DBEntityEJBHome extends EntityEJBHome implements EntityContainer
{
  /**
   * The context already holding the entity with key in the state's transaction, or null.
   */
  public DorbevelEntityContext findContextInstanceTx(com.dorbevel.server.ThreadState state, Object key, EntityEJBObject wrapper)
    throws java.rmi.RemoteException
  {
    // Without a transaction there is no cache to look in. The wrapper is not used.
    if (state.transaction == null)
      return null;
    // The cache is keyed by this home together with the key, so equal keys of different homes stay
    // apart.
    return state.transaction.getCachedContextInstance(new EntityContextID(this, key));
  }
}
