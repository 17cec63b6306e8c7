package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/**
 * Generates a remote view over a bean's local one: each method of the remote interface calls the
 * method of the same name on the wrapped local object or home, and a local system exception
 * reaches the remote client as a RemoteException.
 */
public abstract class RemoteLocalWrapperCompilation extends ClassCompilation
{
  protected final BeanCompilation bean;
  protected final String localType;

  protected RemoteLocalWrapperCompilation(BeanCompilation bean, String kind, Class remoteInterface, String localType)
  {
    super(kind, remoteInterface, true);
    this.bean = bean;
    this.localType = localType;
  }

  public void cleanSource()
  {
    resetSource();
  }

  public MethodCompilation compileMethod(Method method) throws CompilationException
  {
    MethodCompilation compilation = new MethodCompilation(this, method, method.getName(), false)
    {
      public void compile()
      {
        appendSignature(name);
        // An EJBException becomes a RemoteException with the same message and caused-by exception.
        // Other exceptions pass through unchanged.
        source.append("{\ntry\n{\n" + (method.getReturnType() == Void.TYPE ? "" : "return ") + "__local." + name + "(" + getArguments() + ");\n}\n"
                      + "catch (javax.ejb.EJBException __e)\n{\nthrow new java.rmi.RemoteException(__e.getMessage(), __e.getCausedByException());\n}\n}\n\n");
      }
    };
    compilation.compile();
    return compilation;
  }

  public void compile() throws CompilationException
  {
    // The remote interface's methods are compiled only when that has not happened yet or found
    // none.
    if (handledMethods == null || methods.isEmpty())
    {
      handledMethods = new java.util.ArrayList();
      compileMethods();
    }
    source.append("public class " + className + " implements " + interfaceClass.getName() + "\n{\n"
                  + "private final " + localType + " __local;\n\n"
                  + "public " + className + "(" + localType + " local)\n{\n__local = local;\n}\n\n");
    appendMethods();
    source.append(staticDeclSource).append("}\n");
    // Registering with the bean's compilation is what gets the generated class built.
    bean.compilation.addGenerator(this);
  }
}
