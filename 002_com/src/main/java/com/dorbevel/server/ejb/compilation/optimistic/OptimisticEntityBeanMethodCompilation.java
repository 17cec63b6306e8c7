package com.dorbevel.server.ejb.compilation.optimistic;

import com.dorbevel.server.ejb.compilation.EntityBeanMethodCompilation;

import java.lang.reflect.Method;

/**
 * A business method of an optimistically locked entity; the bean instance is the one of the
 * calling transaction.
 */
public class OptimisticEntityBeanMethodCompilation extends EntityBeanMethodCompilation
{
  public OptimisticEntityBeanMethodCompilation(OptimisticEntityEJBObjectCompilation owner, Method method, String name, boolean local)
  {
    // The name is passed on as given, so the generated method's name may differ from
    // method.getName().
    super(owner, method, name, local);
  }
}
