package com.dorbevel.server.ejb.compilation;

import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * A business method of an entity EJB object: it calls the entity's bean instance between
 * __begin and __end, which enter the call and run its transaction.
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
    return "((" + beanClassName + ")this.context.getObject())." + name + "(" + getArguments() + ")";
  }

  public void compile()
  {
    String field = declareMethodField();
    boolean isVoid = method.getReturnType() == Void.TYPE;
    appendSignature(method.getName());
    source.append("{\ntry\n{\nObject __call = __begin(" + field + ");\n");
    if (!isVoid)
      source.append(ClassUtils.getSourceNotation(method.getReturnType(), 0) + " __result;\n");
    source.append("try\n{\n" + (isVoid ? "" : "__result = ") + getTargetCall() + ";\n}\n"
                  + "catch (Throwable __failure)\n{\nthrow __end(__call, __failure);\n}\n"
                  + "Throwable __after = __end(__call, null);\n"
                  + "if (__after != null)\nthrow __after;\n");
    if (!isVoid)
      source.append("return __result;\n");
    source.append("}\n");
    appendRethrowClauses();
    source.append("}\n\n");
  }
}
