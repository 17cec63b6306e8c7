package com.dorbevel.server.ejb.compilation;

import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * Base of the compilations of business methods of generated EJB objects.
 */
public abstract class BeanMethodCompilation extends MethodCompilation
{
  protected BeanMethodCompilation(BeanCompilation owner, Method method, String name, boolean local)
  {
    super(owner, method, name, local);
  }

  /**
   * Source that marks the transaction (a source expression) for rollback with message and cause,
   * through the setRollbackOnly(Transaction, String, Throwable) of the object prefix names.
   */
  public static String getRollbackTransaction(String message, String cause, String transaction, String prefix)
  {
    // The generated code skips the call when there is no transaction. message and cause are
    // inserted as source text, so they must already be Java expressions, such as quoted literals.
    return "if (" + transaction + " != null)\n" + prefix + "setRollbackOnly(" + transaction + ", " + message + ", " + cause + ");\n";
  }

  /**
   * The call of the bean method, as a source expression.
   */
  protected String getTargetCall()
  {
    return "this.object." + name + "(" + getArguments() + ")";
  }

  /**
   * Calls getTargetCall between __begin and __end, which enter the call and run its transaction.
   */
  public void compile()
  {
    String field = declareMethodField();
    boolean isVoid = method.getReturnType() == Void.TYPE;
    appendSignature(method.getName());
    // __end receives the failure, or null on success, and returns what to throw. A non-null result
    // after a successful call is thrown as well.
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
