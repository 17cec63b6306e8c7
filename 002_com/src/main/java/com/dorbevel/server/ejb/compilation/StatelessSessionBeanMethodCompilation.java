package com.dorbevel.server.ejb.compilation;

import java.lang.reflect.Method;

/**
 * A business method of a stateless session EJB object: it hands the call to the object's
 * __invoke, which runs it on a pooled instance.
 */
public class StatelessSessionBeanMethodCompilation extends BeanMethodCompilation
{
  public StatelessSessionBeanMethodCompilation(StatelessSessionBeanCompilation owner, Method method, boolean local)
  {
    super(owner, method, method.getName(), local);
  }

  public void compile()
  {
    String field = declareMethodField();
    appendSignature(name);
    source.append("{\ntry\n{\n");
    // Arguments are boxed for __invoke, and a non-void result is unboxed back to the declared
    // type, e.g. an int from an Integer.
    String call = "__invoke(" + field + ", " + getBoxedArguments() + ")";
    if (method.getReturnType() == Void.TYPE)
      source.append(call + ";\n");
    else
      source.append("return " + unbox(method.getReturnType(), call) + ";\n");
    source.append("}\n");
    // The rethrow clauses follow the try so the declared exceptions reach the caller.
    appendRethrowClauses();
    source.append("}\n\n");
  }
}
