package com.dorbevel.server.ejb.compilation;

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
    return "if (" + transaction + " != null)\n" + prefix + "setRollbackOnly(" + transaction + ", " + message + ", " + cause + ");\n";
  }
}
