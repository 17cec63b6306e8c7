package com.dorbevel.server.ejb;

/**
 * Base of the generated local EJB objects of entities whose rows may be changed by others than
 * this server, so their state is read at the start of each transaction.
 */
public abstract class LocalDBEntityEJBObject extends LocalEntityEJBObject
{
  public LocalDBEntityEJBObject(DorbevelEntityContext context, boolean init)
  {
    // Adds no state of its own. LocalEntityEJBObject marks the object as local.
    super(context, init);
  }
}
