package com.dorbevel.server.ejb.compilation;

import java.lang.reflect.Method;

/**
 * A business method of a stateful session EJB object: it calls the session's bean instance.
 */
public class StatefulSessionBeanMethodCompilation extends BeanMethodCompilation
{
  public StatefulSessionBeanMethodCompilation(StatefulSessionBeanCompilation owner, Method method, boolean local)
  {
    // The generated method keeps the interface method's own name.
    super(owner, method, method.getName(), local);
  }
}
