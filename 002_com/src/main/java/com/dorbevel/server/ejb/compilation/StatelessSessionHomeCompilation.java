/*
 * Generates the home of a stateless session bean. Its only allowed method, create(), returns the
 * home's singleton EJB object cast to the declared type, and compile adds the factories for bean
 * instances and for that object.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

/**
 * Generates the home of a stateless session bean: create hands out the home's one EJB object.
 */
public class StatelessSessionHomeCompilation extends HomeCompilation
{
  public final StatelessSessionBeanCompilation beanCompilation;

  public StatelessSessionHomeCompilation(StatelessSessionBeanCompilation beanCompilation)
  {
    super(beanCompilation, "StatelessSessionHomeWrapper");
    this.beanCompilation = beanCompilation;
  }

  protected void appendMethodBody(MethodCompilation compilation, ByteString source) throws CompilationException
  {
    // An overload such as create(String), or any other name, fails compilation.
    if (!compilation.method.getName().equals("create") || compilation.method.getParameterTypes().length > 0)
      throw new CompilationException("Stateless session home " + interfaceClass.getName() + " may only declare create(), not " + compilation.method.getName());
    source.append("return (" + ClassUtils.getSourceNotation(compilation.method.getReturnType(), 0) + ")getSingletonInstance();\n");
  }

  public void compile() throws CompilationException
  {
    compileMethods();
    appendHead("com.dorbevel.server.ejb.StatelessSessionEJBHome");
    // createBean makes a plain instance of the EJB class; createWrapper builds the EJB object
    // around this home.
    source.append("protected javax.ejb.SessionBean createBean()\n{\nreturn new " + getEJBClassName(bean) + "();\n}\n\n");
    source.append("protected AbstractEJBObject createWrapper()\n{\nreturn new " + beanCompilation.getName() + "(this);\n}\n\n");
    // Only the remote home gets remove methods: removing by handle does nothing, and removing by
    // primary key always throws RemoveException.
    if (!local)
      source.append("public void remove(Handle handle)\n{\n}\n\n"
                    + "public void remove(Object primaryKey) throws RemoveException\n{\nthrow new RemoveException(\"Session beans have no primary key\");\n}\n\n");
    appendTail();
  }
}
