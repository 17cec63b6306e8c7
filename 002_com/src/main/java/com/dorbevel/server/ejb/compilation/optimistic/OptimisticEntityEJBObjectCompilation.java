/*
 * Generates source for an entity bean wrapper class that extends OptimisticEntityEJBObject, then
 * compiles its home and registers itself with the compilation. The constructor chooses the local
 * or remote interface the same way the stateless session compilation does, and prints a message to
 * standard output. compileMethod creates method compilations but does not compile them itself.
 */
package com.dorbevel.server.ejb.compilation.optimistic;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.compilation.BeanCompilation;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.ejb.compilation.MethodCompilation;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.lang.reflect.Method;

public class OptimisticEntityEJBObjectCompilation
extends BeanCompilation
{
  protected EntityBeanDescriptor descriptor;
  protected OptimisticEntityHomeCompilation home;

	public OptimisticEntityEJBObjectCompilation(Compilation compilation,EntityBeanDescriptor descriptor, 
    boolean useLocal)
    throws CompilationException
  {
    super(compilation,"OptimisticEntityBeanWrapper",
        (useLocal ? descriptor.getLocal():descriptor.getRemote()),
        useLocal);

    System.out.println("Optimistic compilation...");

		this.descriptor=descriptor;

    home=new OptimisticEntityHomeCompilation(this);
	}

  public ExposableBeanDescriptor getDescriptor()
  {
    return descriptor; 
  }

  /**
   * Only this class's buffer is reset; this compilation holds no wrappers.
   */
  public void cleanSource()
  {
    resetSource();
  }

	/**
	 * Imports and the class header are written first, compileMethods runs between the header and
	 * the closing brace, and the home is compiled only after the class is closed. The generated
	 * header has no implements clause.
	 */
	public void compile()
    throws CompilationException
  {
		source.append(
						"import java.rmi.RemoteException;\n"+
						"import java.sql.*;\n"+
						"import com.dorbevel.server.*;\n"+
						"import com.dorbevel.server.ejb.*;\n"+
						"import com.dorbevel.server.ejb.optimistic.*;\n"+
						"\n");

		source.append("public class " + getName() +
			" extends OptimisticEntityEJBObject\n" +
			"{\n");

    compileMethods();

		//
		// Add closing bracket
		//
		source.append("}\n");

		home.compile();


    compilation.addGenerator(this);
	}

  public MethodCompilation compileMethod(Method method)
    throws CompilationException
  {
    return compileMethod(method,local);
  }

  /**
   * The limit class is chosen and cached as in the stateless compilation, and methods declared
   * directly on EJBObject or EJBLocalObject yield null. Any other method gets a new
   * OptimisticEntityBeanMethodCompilation that receives the method name; it is not compiled here.
   */
  public MethodCompilation compileMethod(Method method,boolean useLocal)
    throws CompilationException
  {
    Class declaringClass=method.getDeclaringClass();

    Class limitClass=null;

    if(useLocal)
    {
      if(ejbLocalObjectClass==null)
      {
        limitClass=loadClass("javax.ejb.EJBLocalObject");
        ejbLocalObjectClass = limitClass;
      }
      else
      {
        limitClass=ejbLocalObjectClass;
      }
    }
    else
    {
      if(ejbObjectClass==null)
      {
        limitClass=loadClass("javax.ejb.EJBObject");
        ejbObjectClass = limitClass;
      }
      else
      {
        limitClass=ejbObjectClass;
      }
    }

    if(declaringClass==limitClass)
    {
      return null;
    }

    return new OptimisticEntityBeanMethodCompilation(this,method,method.getName(), local);
  }

  /**
   * These static caches are separate from those in StatelessSessionBeanCompilation.
   */
  static Class ejbLocalObjectClass = null;
  static Class ejbObjectClass = null;

  /**
   * A missing class is rethrown as NoClassDefFoundError, so compileMethod declares only
   * CompilationException.
   */
  static Class loadClass(String classname)
  {
    try
    {
      return Class.forName(classname);
    }
    catch(java.lang.ClassNotFoundException e)
    {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }
}
