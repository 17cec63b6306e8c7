/*
 * Generates the home of an optimistically locked entity. Every home method becomes a call to
 * __homeCall with the method's name and boxed arguments, and compile adds createWrapper for the
 * EJB object class.
 */
package com.dorbevel.server.ejb.compilation.optimistic;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.compilation.HomeCompilation;
import com.dorbevel.server.ejb.compilation.MethodCompilation;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

/**
 * Generates the home of an optimistically locked entity; create and finder calls are handed to
 * the OptimisticEntityEJBHome base, which gives every transaction its own bean instance.
 */
public class OptimisticEntityHomeCompilation extends HomeCompilation
{
  /**
   * The EJB object compilation whose class name createWrapper instantiates.
   */
  protected final OptimisticEntityEJBObjectCompilation beanCompilation;

  public OptimisticEntityHomeCompilation(OptimisticEntityEJBObjectCompilation beanCompilation)
  {
    super(beanCompilation, "OptimisticEntityHomeWrapper");
    this.beanCompilation = beanCompilation;
  }

  protected void appendMethodBody(MethodCompilation compilation, ByteString source)
  {
    // Void methods discard the result; the others cast whatever __homeCall returns to their
    // declared return type.
    if (compilation.getMethod().getReturnType() == void.class)
    {
      source.append("__homeCall(\"" + compilation.getMethod().getName() + "\", " + compilation.getBoxedArguments() + ");\n");
      return;
    }
    String returnType = ClassUtils.getSourceNotation(compilation.getMethod().getReturnType(), 0);
    source.append("return (" + returnType + ")__homeCall(\"" + compilation.getMethod().getName() + "\", " + compilation.getBoxedArguments() + ");\n");
  }

  public void compile() throws CompilationException
  {
    compileMethods();
    appendHead("com.dorbevel.server.ejb.optimistic.OptimisticEntityEJBHome");
    // createWrapper takes no arguments, unlike the stateless session home, which passes the home
    // itself.
    source.append("protected AbstractEJBObject createWrapper()\n{\nreturn new " + beanCompilation.getName() + "();\n}\n\n");
    appendTail();
  }
}
