package com.dorbevel.server.ejb.compilation;

import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * A business method of a stateful session EJB object: it calls the session's bean instance
 * between __begin and __end, which enter the call and run its transaction.
 */
public class StatefulSessionBeanMethodCompilation extends BeanMethodCompilation
{
  public StatefulSessionBeanMethodCompilation(StatefulSessionBeanCompilation owner, Method method, boolean local)
  {
    super(owner, method, method.getName(), local);
  }

  public void compile()
  {
    String field = declareMethodField();
    boolean isVoid = method.getReturnType() == Void.TYPE;
    appendSignature(name);
    source.append("{\ntry\n{\nObject __call = __begin(" + field + ");\n");
    if (!isVoid)
      source.append(ClassUtils.getSourceNotation(method.getReturnType(), 0) + " __result;\n");
    source.append("try\n{\n" + (isVoid ? "" : "__result = ") + "this.object." + name + "(" + getArguments() + ");\n}\n"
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
