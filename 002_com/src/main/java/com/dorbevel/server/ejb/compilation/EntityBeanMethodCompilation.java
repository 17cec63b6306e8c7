package com.dorbevel.server.ejb.compilation;

import java.lang.reflect.Method;

/**
 * A business method of an entity EJB object: it calls the entity's bean instance.
 */
public class EntityBeanMethodCompilation extends BeanMethodCompilation
{
  protected final String beanClassName;

  public EntityBeanMethodCompilation(BeanCompilation owner, Method method, String name, boolean local)
  {
    super(owner, method, name, local);
    beanClassName = owner.getDescriptor().getEJBClassName();
  }

  /**
   * The call of the bean method, as a source expression.
   */
  protected String getTargetCall()
  {
    // Calls the bean instance bound to the entity's context, cast to the bean class, rather than
    // this.object as the base does.
    return "((" + beanClassName + ")this.context.getObject())." + name + "(" + getArguments() + ")";
  }
}
