/*
 * Generates the Java source of a stateless session bean wrapper class. The generated class extends
 * the local or remote StatelessSessionEJBObject and implements the bean's local or remote
 * interface. compile runs compileMethods before appending any source. It then writes the class
 * into the shared source buffer, registers itself with the compilation, compiles the home and
 * checks the bean class modifiers. The public remoteWrapper and remoteHomeWrapper fields are
 * assigned outside this class; when remoteWrapper is set, both wrappers take part in cleaning and
 * compiling.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class StatelessSessionBeanCompilation
extends BeanCompilation
{
  /**
   * Built in the constructor from this object and compiled near the end of compile, after this
   * class has been closed and registered.
   */
  public StatelessSessionHomeCompilation home;
  public SessionBeanDescriptor descriptor;
  
  /**
   * compile calls remoteHomeWrapper.compile whenever remoteWrapper is non-null, so a caller that
   * sets one wrapper must set the other as well.
   */
  public RemoteLocalStatelessSessionWrapperCompilation remoteWrapper;
  public RemoteLocalStatelessSessionHomeWrapperCompilation remoteHomeWrapper;


  /**
   * useLocal selects descriptor.getLocal() or descriptor.getRemote() as the interface given to the
   * base class. The descriptor is stored before the home compilation is built from this object.
   */
  public StatelessSessionBeanCompilation(Compilation compilation,SessionBeanDescriptor descriptor, 
    boolean useLocal)
    throws CompilationException
  {
    super(compilation,"StatelessSessionBeanWrapper",
        (useLocal ? descriptor.getLocal():descriptor.getRemote()),
        useLocal);

    this.descriptor=descriptor;

    home=new StatelessSessionHomeCompilation(this);
  }

  public ExposableBeanDescriptor getDescriptor()
  {
    return descriptor; 
  }

  /**
   * Clears this class's buffer and cascades to each wrapper that is present, so a later compile
   * starts every buffer empty.
   */
  public void cleanSource()
  {
    resetSource();

    if(remoteWrapper!=null)
      remoteWrapper.cleanSource();

    if(remoteHomeWrapper!=null)
      remoteHomeWrapper.cleanSource();


  }

  /**
   * Both compileMethods calls run before any source is appended. The bean class modifier checks
   * run only after the source is built and addGenerator has been called, so a failing check throws
   * after this object is already registered.
   */
  public void compile()
    throws CompilationException
  {
    compileMethods();

    addDmsImports();

    if(remoteWrapper!=null)
      remoteWrapper.compileMethods();

    source.append(
						"import javax.ejb.*;\n"+
						"import java.rmi.NoSuchObjectException;\n"+
						"import com.dorbevel.server.ejb.*;\n"+
						"import com.dorbevel.server.*;\n"+
            "import javax.transaction.*;\n" +
            "\n");

		source.append("public class " + className +
			" extends com.dorbevel.server.ejb."+(local ? "Local":"Remote")+"StatelessSessionEJBObject " +
			"implements " + interfaceClass.getName() + "\n" +
			"{\n");
		// The generated field is computed by ApplicationServer from the generated class name when
		// that class loads, not fixed here.
		source.append(
			"static final long serialVersionUID = "+
			"ApplicationServer.computeSerialVersionUID(\""+className+ "\");\n");

		//
		// Write the constructor
		//
		source.append(
			"public " + className + "(StatelessSessionEJBHome home)\n" +
			"{\n" +
			"super(home);\n");

		source.append("beanName = \""+descriptor.getName() + "\";\n");

		// The generated constructor sets beanName before registerWithPOA runs.
		source.append("registerWithPOA();\n");

		source.append("}\n\n");

    if(remoteWrapper!=null)
    {
      // Emits a lazy accessor: the generated object builds one remote wrapper, passing itself, on
      // the first call to __getRemoteObject, and returns the same instance afterwards.
      source.append(remoteWrapper.getName()+" __remoteWrapper;\n"+
                "\n"+
                remoteWrapper.getName()+" __getRemoteObject()\n"+
                "{\n"+
                "if(this.__remoteWrapper == null)\n"+
                "\tthis.__remoteWrapper = new "+remoteWrapper.getName()+"(this);\n"+
                "\n"+
                "return __remoteWrapper;\n"+
                "}\n"+
                "\n");
    }


		//
		// Write all the methods
		//
    appendMethods();

    //
    // Write the static declarations and the static function
    //
    source.append(staticDeclSource);

		// Static declarations go at class level, while the static function body is wrapped by the
		// ClassCompilation begin and end helpers.
		ClassCompilation.addStaticFuncBgn(source);
    source.append(staticFuncSource);
		ClassCompilation.addStaticFuncEnd(source);

		//
		// Add closing bracket
		//
		source.append("}\n");

    compilation.addGenerator(this);


		home.compile();

      //
      // Check special ees requirements!!
      //
      if(Modifier.isAbstract(descriptor.getEJBClass().getModifiers()))
        throw new CompilationException("Bean class "+
            descriptor.getEJBClassName()+" must not be declared abstract");
      // The bean class must be concrete, non-final and public. The abstract check runs first, so
      // an abstract final class is reported as abstract.
      if(Modifier.isFinal(descriptor.getEJBClass().getModifiers()))
        throw new CompilationException("Bean class "+
            descriptor.getEJBClassName()+" must not be declared final");
      if(!Modifier.isPublic(descriptor.getEJBClass().getModifiers()))
        throw new CompilationException("Bean class "+
            descriptor.getEJBClassName()+" must be declared public");

      if(remoteWrapper!=null)
      {
        remoteWrapper.compile();

        remoteHomeWrapper.compile();
      }

  }

  /**
   * Uses the local flag held by the base class.
   */
  public MethodCompilation compileMethod(Method method)
    throws CompilationException
  {
    return compileMethod(method,local);
  }

  /**
   * isLocal picks javax.ejb.EJBLocalObject or javax.ejb.EJBObject as the limit class, loading each
   * one once into a static cache. A method declared directly on that interface yields null, and
   * any other method gets a StatelessSessionBeanMethodCompilation that is compiled at once. For
   * example, with isLocal false, remove() declared on EJBObject returns null.
   */
  public MethodCompilation compileMethod(Method method,boolean isLocal)
    throws CompilationException
  {
    Class declaringClass=method.getDeclaringClass();

    Class limitClass=null;

    if(isLocal)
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

    // The check uses identity on the declaring class, so a method declared on an interface that
    // only extends the limit class is still compiled.
    if(declaringClass==limitClass)
    {
      return null;
    }

      MethodCompilation methodWrapper = new StatelessSessionBeanMethodCompilation(this,method,isLocal);

      methodWrapper.compile();

      return methodWrapper;
   

  }

  /**
   * These caches are shared by all instances and are separate from those in the optimistic entity
   * compilation.
   */
  static Class ejbLocalObjectClass = null;
  static Class ejbObjectClass = null;

  /**
   * A ClassNotFoundException is rethrown as NoClassDefFoundError with the same message; because
   * that is an Error, callers need not declare it.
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
