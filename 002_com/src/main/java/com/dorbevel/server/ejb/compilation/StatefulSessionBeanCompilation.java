/*
 * Generates the Java source of a stateful session bean wrapper class from a SessionBeanDescriptor
 * and registers it with the enclosing compilation. compile first gathers a MethodCompilation for
 * each interface method through compileMethods and compileMethod. It then writes the imports, the
 * class header, two constructors, the accessors, the gathered method bodies and the lifecycle
 * methods endTransaction, removeSessionObject, passivate and activate, followed by the static
 * declarations and static block collected along the way. Last, it compiles the home built in the
 * constructor, rejects abstract, final or non-public bean classes, and compiles the remote
 * wrappers when they were set.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * This <tt>StatefulSessionBeanCompilation</tt> uses the given <tt>SessionBeanDescriptor</tt>
 * and generates the java source of the stateful session bean wrapper. The
 * <tt>SessionBeanDescriptor</tt> should be appropriate filled before and may not be
 * changed during the use of this class.
 */
public class StatefulSessionBeanCompilation extends BeanCompilation
{

  	/**
  	 * Created in the constructor with this compilation as argument, and compiled near the end of
  	 * compile.
  	 */
  	public StatefulSessionHomeCompilation home;

  	/**
   * The descriptor that describes the bean.
   */
  	public SessionBeanDescriptor descriptor;


  	/**
  	 * Left null by the constructor. compile generates __getRemoteObject and compiles both wrappers
  	 * only when remoteWrapper is set, and it then uses remoteHomeWrapper without a null check, so
  	 * both must be set together.
  	 */
  	public RemoteLocalStatefulSessionWrapperCompilation remoteWrapper;
  	public RemoteLocalStatefulSessionHomeWrapperCompilation remoteHomeWrapper;

  	/**
   * The constructor takes the descriptor for the bean which must have
   * its data already set. It will be handled as read only while
   * the compilation and writing is done.
   * @param   descriptor  The descriptor which describes the bean.
   */
  	public StatefulSessionBeanCompilation(
      	Compilation compilation,
      	SessionBeanDescriptor descriptor,
      	boolean local
  	)
    throws
      CompilationException
  	{
    	// Picks the local or remote interface from the descriptor; the superclass throws if that
    	// interface does not extend the matching javax.ejb object interface.
    	super(
			compilation,
      "StatefulSessionBeanWrapper",
      local ? descriptor.getLocal() : descriptor.getRemote(),
      local
      );

    // Set the descriptor
    this.descriptor = descriptor;

    // Create the home wrapper
    home = new StatefulSessionHomeCompilation(this);
  	}

  	public ExposableBeanDescriptor getDescriptor()
  	{
     	return descriptor;
  	}

	/**
	 * Empties this generator's buffers and method list, then those of any remote wrappers, so that
	 * they can be generated again.
	 */
	public void cleanSource()
	{
		resetSource();
		if (remoteWrapper != null)
			remoteWrapper.cleanSource();
		if (remoteHomeWrapper != null)
			remoteHomeWrapper.cleanSource();
	}

  	/**
  	 * Every step below appends to source, so the order of these calls is the order of the
  	 * generated file.
  	 */
  	public void compile()
    throws
      CompilationException
  	{
    // Write the methods of the centalized interface
    	compileMethods();

		// The DMS imports are appended before the other imports and the class header, because Java
		// needs imports ahead of the class declaration. compileMethods above only fills the
		// methods list, not source.
		addDmsImports();

    // Write the methods of remote interface
    if (remoteWrapper != null) remoteWrapper.compileMethods();

    // Write header
    source
       .append("import javax.ejb.*;\n" +
       "import java.rmi.NoSuchObjectException;\n" +
       "import com.dorbevel.server.ejb.*;\n" +
       "import com.dorbevel.server.*;\n" +
       "import javax.transaction.*;\n\n");

    // Write the class header
    source
       .append("public class " +
       this.className +
       " extends com.dorbevel.server.ejb." +
       (local ? "Local" : "Remote") +
       "StatefulSessionEJBObject implements " +
       this.interfaceClass.getName() +
       "\n" +
       "{\n");

    // bean (the user's implementation)
    source
       .append(this.descriptor.getEJBClassName() +
       " object;\n\n");

    // Generate the serialVersionUID based on the class name.
    source
       .append(
				"static final long serialVersionUID = ApplicationServer.computeSerialVersionUID(\""+
	       this.className +
	       "\");\n"
				);

	source.append("private ApplicationServerTransaction suspendedBMTTransaction = null;\n");

    // Constructor
    source
       .append("public " +
       this.className +
          "(StatefulSessionContext context, long id, long checksum, "+
          "com.dorbevel.security.User user, AbstractEJBHome _myHome)\n" +
       "{\n" +
       "super(context, id, checksum, user);\n" +
       "setMyHome(_myHome);\n" +
       "this.object = (" +
       this.home.beanCompilation.descriptor.getEJBClassName() +
       ")context.object;\n");
    // The first generated constructor passes an id and checksum to the superclass. The second, for
    // a newly created bean, passes only the context and user. Both set the home, cast
    // context.object to the bean class and register with the POA.
    source
       .append("beanName = \"" +
       this.descriptor.getName() +
       "\";\n");
    source.append("registerWithPOA();\n");
	source.append("}\n\n");

    // Constructor for a newly created EJB
    source
       .append("public " +
       this.className +
       "(StatefulSessionContext context, "+
          "com.dorbevel.security.User user, AbstractEJBHome _myHome)\n" +
       "{\n" +
       "super(context, user);\n" +
       "setMyHome(_myHome);\n" +
       "this.object = (" +
       this.home.beanCompilation.descriptor.getEJBClassName() +
       ")context.object;\n");
    source
       .append("beanName = \"" +
       this.descriptor.getName() +
       "\";\n");
    source.append("registerWithPOA();\n");
	source.append("}\n\n");

    // Method getObject()
    source.append(
       "public javax.ejb.SessionBean getObject()\n" +
       "{\n" +
       "return this.object;\n" +
       "}\n\n");

    // The remote object access method
    if (remoteWrapper != null) {
       // The generated wrapper is created on the first __getRemoteObject call and reused
       // afterwards.
       source
          .append(remoteWrapper.getName() +
          " __remoteWrapper;\n" +
          "\n" +
          remoteWrapper.getName() +
          " __getRemoteObject()\n" +
          "{\n" +
          "if(this.__remoteWrapper == null)\n" +
          "\tthis.__remoteWrapper = new " +
          remoteWrapper.getName() +
          "(this);\n" +
          "\n" +
          "return __remoteWrapper;\n" +
          "}\n" +
          "\n");
    }

    // Method setObject(...)
    source.append(
       "public void setObject(javax.ejb.SessionBean object)\n" +
       "{\n" +
       "this.object = ("+this.descriptor.getEJBClassName()+")object;\n" +
       "}\n" +
       "\n");

    	// Write each used method
    	appendMethods();
    	// Each of these four lifecycle appenders adds its static DMS declarations and
    	// initialization to staticDeclSource and staticFuncSource, so they must run before those
    	// buffers are copied into source below.
    	appendEndTransactionMethod();
    	appendRemoveSessionObjectMethod();
    	appendPassivateMethod();
    	appendActivateMethod();
		source.append(staticDeclSource);
		// Wraps the collected initialization in the static block whose prologue declares
		// beanTypeNoun and tests DMS_GATE.
		addStaticFuncBgn(source);
		source.append(staticFuncSource);
		addStaticFuncEnd(source);

    // Class end ==========================================================

    source.append("}\n");

    // Add the class to the list
    compilation.addGenerator(this);

    // Compile the home
    home.compile();

    // Perform some checks on the bean
    if (Modifier.isAbstract(this.descriptor.getEJBClass().getModifiers()))
       throw new CompilationException(
          "Bean class "+
          this.descriptor.getEJBClassName()+
          " must not be declared abstract"
       );
    if (Modifier.isFinal(this.descriptor.getEJBClass().getModifiers()))
       throw new CompilationException(
          "Bean class "+
          this.descriptor.getEJBClassName()+
          " must not be declared final"
       );
    if (!Modifier.isPublic(this.descriptor.getEJBClass().getModifiers()))
       throw new CompilationException(
          "Bean class "+
          this.descriptor.getEJBClassName()+
          " must be declared public"
       );

    // Runs after the bean class checks, so a rejected bean class stops compilation before the
    // remote wrappers are generated.
    if (remoteWrapper != null) {
       remoteWrapper.compile();
       this.remoteHomeWrapper.compile();
    }
  	}

  	public MethodCompilation compileMethod(Method method)
      throws
        CompilationException
  	{
 		// Uses the interface kind chosen at construction.
 		return compileMethod(method, this.local);
  	}

  	/**
  	 * Returns null for methods declared directly on javax.ejb.EJBObject or EJBLocalObject, and
  	 * compileMethods then leaves them out of the methods list. Every other method gets a
  	 * StatefulSessionBeanMethodCompilation, which is compiled at once.
  	 */
  	public MethodCompilation compileMethod(Method method, boolean local)
    throws
      CompilationException
  	{
     	MethodCompilation methodWrapper;
     // Skip methods defined in session object
     Class declaringClass = method.getDeclaringClass();

     Class i;

     if (local)
     {
	if (ejbLocalObjectClass == null)
	{
	   ejbLocalObjectClass = classForName("javax.ejb.EJBLocalObject");
           i = ejbLocalObjectClass;
	} else i = ejbLocalObjectClass;
     } else
     {
	if (ejbObjectClass == null) 
	{
	   ejbObjectClass = classForName("javax.ejb.EJBObject");
   	   i = ejbObjectClass;
   	} else i = ejbObjectClass;

     }
     // Identity check: only methods whose declaring class is exactly that interface are skipped.
     if (declaringClass == i) return null;


     // Get a suitable method wrapper compilation
     methodWrapper = new StatefulSessionBeanMethodCompilation(this, method, local);

     // Let it compilate
     methodWrapper.compile();

     return methodWrapper;
  	}

  /**
   * Loaded lazily by appendEndTransactionMethod.
   */
  static Class sessionSynchronizationClass;

  /**
   * Generates endTransaction. It clears the transaction under the wrapper's lock, calls
   * afterCompletion when the bean supports it, and in its finally wakes the next caller if none is
   * current.
   */
  public void appendEndTransactionMethod()
  {
			addDmsMethodVarDecl_fromContainer(afterCompletionDMSVar, true);
  		this.source.append(
     	"public void endTransaction(ThreadState state, boolean success)\n" +
     	"{\n" +
     	"try\n" +
     	"{\n");
     	// Mutex!!!! prevents race conditions...
     	this.source.append(
     	"synchronized(this)\n" +
     	"{\n" +
     	"this.transaction = null;\n}\n");

		// Decided at generation time: the afterCompletion call is emitted only when the bean class
		// implements javax.ejb.SessionSynchronization; otherwise endTransaction just clears the
		// transaction.
		if ( ((sessionSynchronizationClass == null) ?
			(sessionSynchronizationClass = classForName("javax.ejb.SessionSynchronization")) : sessionSynchronizationClass)
		.isAssignableFrom(this.descriptor.getEJBClass())
		) {
			addClientInvocationDmsStart(afterCompletionDMSVar, "afterCompletion", "success");
	    	// inAfterCompletion on the home is raised around the call. An exception from
	    	// afterCompletion is logged through the home and not propagated.
	    	this.source.append(
				"context.getDorbevelHome().inAfterCompletion = true;\n"+
				"try {\n" + 
				"object.afterCompletion(success);\n" +
				"} catch (Exception e) {\n"+
				"this.getMyHome().log(e);"+
				"}\n" +
	      		"context.getDorbevelHome().inAfterCompletion = false;\n"
	    );
		addClientInvocationDmsEnd(afterCompletionDMSVar, "success");
  		}
		
    	source
       	.append("}\n" +
       	"finally\n" +
       	"{\n");
       // Runs whether or not the body threw, so waiting callers are still notified.
       source.append("if(this.currentCaller == null)\nthis.notifyNextCaller();\n" +
       "}\n}\n\n");
    }

  /**
   * Generated passivate detaches the bean instance before calling ejbPassivate, marks the wrapper
   * passivated and returns the instance to the caller. Afterwards the object field stays null
   * until setObject assigns it again.
   */
  public void appendPassivateMethod()
  {
	addDmsMethodVarDecl_fromContainer(ejbPassivateDMSVar, false);

     source
        .append(
     "public SessionBean passivate() throws Exception\n" +
     "{\n" +
        this.descriptor.getEJBClassName() +
     " object = this.object;\n" +
     "this.object = null;\n");

			addClientInvocationDmsStart(ejbPassivateDMSVar, "ejbPassivate", null);
     source.append("object.ejbPassivate();\n");
			addClientInvocationDmsEnd(ejbPassivateDMSVar, null);

     source.append(
     "passivated = true;\n" +
     "return object;\n" +
     "}\n\n");
  }

  /**
   * Generated activate calls ejbActivate on the object field, so it relies on that field being
   * restored after passivate cleared it. passivated is reset only if ejbActivate returns normally.
   */
  public void appendActivateMethod()
  {
	addDmsMethodVarDecl_fromContainer(ejbActivateDMSVar, false);

     source.append(
     "public void activate() throws EJBException, java.rmi.RemoteException\n" +
     "{\n");

			addClientInvocationDmsStart(ejbActivateDMSVar, "ejbActivate", null);
	        source.append("object.ejbActivate();\n");
		source.append("passivated = false;\n");
			addClientInvocationDmsEnd(ejbActivateDMSVar, null);

     source.append(
     "}\n\n");
  }

  /**
   * The generated null check skips ejbRemove when there is no bean instance, as after passivate.
   */
  public void appendRemoveSessionObjectMethod()
  {
	addDmsMethodVarDecl_fromContainer(ejbRemoveDMSVar, false);

     source.append(
     "public void removeSessionObject() throws Throwable\n" +
     "{\n" +
     "if(this.object != null) {\n");
		addClientInvocationDmsStart(ejbRemoveDMSVar, "ejbRemove", null);
    source.append("this.object.ejbRemove();\n");
		addClientInvocationDmsEnd(ejbRemoveDMSVar, null);
    source.append("}\n" +
    	"}\n\n");
  }

  /**
   * Behaves the same as the method in BeanCompilation; this static method hides that one within
   * this class.
   */
  static Class classForName(
      String name
  )
  {
     try
     {
        return Class.forName(name);
     } catch (ClassNotFoundException cnfe)
     {
        throw new NoClassDefFoundError(cnfe.getMessage());
     }
  }
}
