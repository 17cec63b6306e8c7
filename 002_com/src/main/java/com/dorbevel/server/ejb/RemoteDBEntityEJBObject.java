package com.dorbevel.server.ejb;

import javax.ejb.EJBObject;

/**
 * Base of the generated remote EJB objects of entities whose rows may be changed by others than
 * this server, so their state is read at the start of each transaction. It names EJBObject itself, as
 * rmic -iiop takes a remote class only with a remote interface of its own.
 */
public abstract class RemoteDBEntityEJBObject extends RemoteEntityEJBObject implements EJBObject
{
  public RemoteDBEntityEJBObject(DorbevelEntityContext context, boolean init)
  {
    // Adds no state of its own. RemoteEntityEJBObject marks the object remote and exports it.
    super(context, init);
  }
}
