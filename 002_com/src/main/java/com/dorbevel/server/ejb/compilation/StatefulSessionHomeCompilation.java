/*
 * Generates the home of a stateful session bean for a local or remote view. Each create method
 * gets a body that builds a fresh bean instance with its context and EJB object, runs the matching
 * ejbCreate and registers the object. compile also adds getWrapperInstance, which builds an EJB
 * object from a given id and checksum.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

/**
 * Generates the home of a stateful session bean: each create makes a bean instance with its
 * session context and EJB object and runs the matching ejbCreate.
 */
public class StatefulSessionHomeCompilation extends HomeCompilation
{
  public final StatefulSessionBeanCompilation beanCompilation;

  public StatefulSessionHomeCompilation(StatefulSessionBeanCompilation beanCompilation)
  {
    super(beanCompilation, "StatefulSessionHomeWrapper");
    this.beanCompilation = beanCompilation;
  }

  protected void appendMethodBody(MethodCompilation compilation, ByteString source) throws CompilationException
  {
    String name = compilation.method.getName();
    // The ejb method name upper-cases the first letter, so createNamed(x) calls ejbCreateNamed(x).
    if (!name.startsWith("create"))
      throw new CompilationException("Stateful session home " + interfaceClass.getName() + " may only declare create methods, not " + name);
    String ejbClass = getEJBClassName(bean);
    String wrapper = beanCompilation.getName();
    // checkMaxInstancesCount sits outside the try, so the active count is given back only for a
    // failure after it; that happens under the pool lock with a notify for a waiting caller, and
    // then the failure is rethrown. The wrapper joins the instances only after ejbCreate returns.
    source.append("checkMaxInstancesCount();\ntry\n{\n"
                  + "StatefulSessionContext __context = new StatefulSessionContext();\n"
                  + "__context." + (local ? "localHome" : "remoteHome") + " = this;\n"
                  + ejbClass + " __bean = new " + ejbClass + "();\n"
                  + "__context.object = __bean;\n"
                  + wrapper + " __wrapper = new " + wrapper + "(__context, ThreadState.getCurrentState().getUser(), this);\n"
                  + "__bean.setSessionContext(__context);\n"
                  + "__bean.ejb" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "(" + compilation.getArguments() + ");\n"
                  + "__wrapper.addToInstances();\n"
                  + "return __wrapper;\n}\n"
                  + "catch (Throwable __failure)\n{\nsynchronized (getBeanDescriptor().__poolLock)\n{\ndecActiveInstancesCount();\n"
                  + "getBeanDescriptor().__poolLock.notify();\n}\nthrow __failure;\n}\n");
  }

  public void compile() throws CompilationException
  {
    compileMethods();
    appendHead(local ? "com.dorbevel.server.ejb.StatefulSessionEJBHome" : "com.dorbevel.server.ejb.RemoteStatefulSessionEJBHome");
    source.append("public StatefulSessionEJBObject getWrapperInstance(StatefulSessionContext context, long id, long checksum, com.dorbevel.security.User user)\n{\n"
                  + "return new " + beanCompilation.getName() + "(context, id, checksum, user, this);\n}\n\n");
    appendTail();
  }
}
