/*
 * Base for generators that write the Java source of an EJB wrapper class into the inherited source
 * buffers. The constructor checks that the bean interface extends javax.ejb.EJBObject or, for
 * local beans, javax.ejb.EJBLocalObject, loading those classes once into static fields. Subclasses
 * supply the descriptor and the per-method compilation. The DMS helpers wrap generated calls in
 * timing code: the measured statements go into source, the static field declarations into
 * staticDeclSource, and their initialization into staticFuncSource, which the subclass later
 * places inside the static block.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.lang.reflect.Method;
import java.util.List;

/**
 * This is the super class of several other classes that compile the classes used for
 * a bean.
 */
public abstract class BeanCompilation extends ClassCompilation
{


  /**
   * Owning compilation; getCallerVariable forwards to it.
   */
  public Compilation compilation;
  protected EJBContainer    container;
  public boolean local;
	public boolean doneNewCreate = false;


  /**
   * Inverts local, so a local bean reports itself as not remote, overriding the base class answer
   * of true.
   */
  public boolean areYouRemote()
  {
     return !local;
  }

  /**
   * Prefixes for generated static DMS fields: addDmsMethodVarDecl_fromContainer declares
   * <prefix>_noun and <prefix>_clientPE from them, and addClientInvocationDmsStart assigns and
   * uses the same names.
   */
  protected static String afterCompletionDMSVar = "afterCompletion__1";
  protected static String beforeCompletionDMSVar = "beforeCompletion__2";
  protected static String afterBeginDMSVar = "afterBeginCompletion__3";

  protected static String ejbPassivateDMSVar = "ejbPassivate__4";
  protected static String ejbRemoveDMSVar = "ejbRemove__5";
  protected static String ejbActivateDMSVar = "ejbActivate__4";

  /**
   * Loaded lazily through classForName and shared by all instances; the constructor and subclasses
   * fill them on first need.
   */
  static Class ejbLocalObjectClass;
  static Class ejbObjectClass;

  /**
   * The <tt>BeanCompilation</tt> must have the following informations
   * to be able to write the class source.
   * @param   compilation     The compilation this bean belongs to.
   * @param   EJBName         The name part of the generated class.
   * @param   interfaceClass  The interface of the bean, which must extend
   *                          <tt>javax.ejb.EJBObject</tt> or <tt>javax.ejb.EJBLocalObject</tt>.
   * @param   local           If the interface is a local interface or not.
   */
  public BeanCompilation(
      Compilation          compilation,
      String               EJBName,
      Class                interfaceClass,
      boolean              local
  )
    throws
      CompilationException
  {
     // Passing true appends a counter, so the class name is the interface's simple name, '_',
     // EJBName and the next id, for example Cart_StatefulSessionBeanWrapper3.
     super (
        EJBName,
        interfaceClass,
        true
     );
     this.compilation = compilation;
     this.container = container;
     this.local = local;

     Class i;
     if (local)
     {
        if (ejbLocalObjectClass == null)
        {
           ejbLocalObjectClass = classForName("javax.ejb.EJBLocalObject");

           i = ejbLocalObjectClass;
        } else
           i = ejbLocalObjectClass;
     } else
     {
        if (ejbObjectClass == null)
        {
           ejbObjectClass = classForName("javax.ejb.EJBObject");
           i = ejbObjectClass;
        } else
           i = ejbObjectClass;

     }

     // isAssignableFrom also accepts the marker interface itself; any other interface fails here
     // with a message naming the required parent.
     if (!i.isAssignableFrom(interfaceClass))
        throw new CompilationException(
           "Remote interface "+
           interfaceClass.getName()+" must extend javax.ejb.EJB"+
           (local ? "Local" : "")+"Object"
        );
  }

  /**
   * Let this <tt>BeanCompilation</tt> return the <tt>ExposableBeanDescriptor</tt>
   * which represents the bean.
   * @result  The descriptor for this bean.
   */
  public abstract ExposableBeanDescriptor getDescriptor();

  public String getCallerVariable(List users, String currentVar)
  {
     return compilation.getCallerVariable(users, currentVar);
  }

	/**
	 * Doubles every backslash so the text can sit inside a generated Java string literal. Tracing
	 * "a\b": the backslash at index 1 appends "a" plus two backslashes, idx2 moves to 2, and the
	 * tail "b" is appended after the loop. A trailing backslash ends the loop through the length
	 * check, leaving an empty tail.
	 */
	public static String escapeBackSlash(String orig)
	{
		int idx1 = 0;
		int idx2 = 0;
		StringBuffer sb = new StringBuffer();
		while ((idx1 = orig.indexOf("\\",idx2)) != -1)
		{
			sb.append(orig.substring(idx2, idx1) + "\\\\");
			idx1++;
			idx2 = idx1;
			if (idx2 >= orig.length())
				break;
		}
		sb.append(orig.substring(idx2));
		return sb.toString();
	}

  /*
   * Opens a DMS measured block and adds the static initialization of its noun and phase event
   */
  protected void addClientInvocationDmsStart(String varName, String methodName, String booleanStr)
  {
    // Opens a try in the generated method that addClientInvocationDmsEnd must close with its
    // finally, so the two calls are paired around the measured statements. ctoken is declared
    // before the try so that the finally can pass it to stop.
    source.append( "// DMS begins\n" );
    source.append( "long ctoken = 0;\n" );
    source.append( "try\n{\n");
    source.append( "if (ApplicationServer.DMS_GATE) {\n" );

    // These lines go into staticFuncSource, which ends up inside the static block whose prologue
    // declares beanTypeNoun and tests DMS_GATE. The names are escaped because they become string
    // literals.
    staticFuncSource.append( "beanTypeNoun = AbstractEJBHome.getTheBeanTypeNoun(\""+escapeBackSlash(getDescriptor().jar.getContainer().getApplication().getName())
                    + "\", \"" +escapeBackSlash(getDescriptor().jar.getName())
                    + "\", \"" +escapeBackSlash(getDescriptor().getName())
                    + "\", \"" +getDescriptor().beanType
                    + "\");\n" );
    // The fields assigned here must already be declared through addDmsMethodVarDecl_fromContainer
    // with the same varName, or the generated class will not compile.
    staticFuncSource.append( varName+"_noun = (NounIntf) ApplicationServer.nounFactory().create(beanTypeNoun, \""  + methodName     + "\", \"oc4j_ejb_method\");\n");
    staticFuncSource.append( varName+"_clientPE = (PhaseEventIntf) ApplicationServer.phaseEventFactory().create("+varName+"_noun, \"client\", \"client\");\n");
    staticFuncSource.append( varName+"_clientPE.deriveMetric(SensorIntf.all);\n" );
    staticFuncSource.append( "((PhaseEventIntf) ApplicationServer.phaseEventFactory().create("+varName+"_noun, \"wrapper\", \"wrapper\")).deriveMetric(SensorIntf.all);\n" );
    staticFuncSource.append( "ApplicationServer.stateFactory().create("+varName+"_noun,  \"trans-attribute\", \"\", \"trans attribute\", \"unspecified\");\n" );
    source.append( "ctoken = "+varName+"_clientPE.start();\n" );
    source.append( "}\n" );
    source.append( "// DMS ends\n" );
  }


  /**
   * Closes the try opened by addClientInvocationDmsStart; stop runs in the finally, so the client
   * phase ends even when the measured call throws.
   */
  protected void addClientInvocationDmsEnd(String varName, String booleanStr)
  {
    source.append( "// DMS begins\n" );
    source.append( "} finally {\n" );
    source.append( "if (ApplicationServer.DMS_GATE) {\n" );
    source.append( varName+"_clientPE.stop(ctoken);\n" );
    source.append( "}\n" );
    source.append( "}\n" );
    source.append( "// DMS ends\n" );
  }

  /**
   * Declares the two static fields that addClientInvocationDmsStart assigns and uses. Call it once
   * for each varName, since a repeat would declare the fields twice in the generated class.
   */
  protected void addDmsMethodVarDecl_fromContainer(String varName, boolean haveBoolean)
  {
    staticDeclSource.append( "protected static NounIntf "+varName+"_noun = null;\n" );
    staticDeclSource.append( "protected static PhaseEventIntf "+varName+"_clientPE = null;\n" );
  }

  public abstract MethodCompilation compileMethod(
      Method method,
      boolean local
  )
    throws
      CompilationException;

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so a missing javax.ejb
   * class stops compilation with an error instead of a declared exception.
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
