package com.dorbevel.server.ejb.compilation;

import java.lang.reflect.Method;

/**
 * remove() of an entity EJB object: runs ejbRemove and drops the entity when its transaction
 * ends.
 */
public class RemoveEntityBeanMethodCompilation extends EntityBeanMethodCompilation
{
  public RemoveEntityBeanMethodCompilation(EntityBeanCompilation owner, Method method, boolean local)
  {
    super(owner, method, "remove", local);
  }

  protected String getTargetCall()
  {
    // Inside a transaction the row is deleted when the transaction ends. Without one,
    // removeAfterTransaction runs at once.
    return "this.context.getObject().ejbRemove();\nif (this.transaction != null)\nthis.transaction.addRemovedEntity(this);\n"
      + "else\nremoveAfterTransaction(ThreadState.getCurrentState())";
  }
}
