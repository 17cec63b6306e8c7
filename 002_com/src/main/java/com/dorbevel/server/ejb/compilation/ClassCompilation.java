package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.Compilable;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Accumulates generated Java source in three buffers. source holds class members, staticDeclSource
 * holds static fields and staticFuncSource holds the static-block body. The subclass stitches them
 * together.
 */
public abstract class ClassCompilation implements Compilable
{
  /**
   * A static id counter to avoid multiple same class names.
   */
  private static int id = 0;

  /**
   * The methods wich are implemented in this compilation class.
   */
  protected List handledMethods = new ArrayList();

  /**
   * The methods to implement in this compilation class.
   */
  protected List methods = new ArrayList();

  /**
   * A <tt>ByteString</tt> which contains the source to represent the
   * methods this <tt>ClassCompilation</tt> produces.
   */
  protected ByteString source = new ByteString(256);

  /**
   * The <tt>ByteString</tt> which contains the static functions that
   * will be called from the static constructor (<tt>{}</tt> block).
   */
  public ByteString staticFuncSource = new ByteString(256);

  /**
   * The <tt>ByteString</tt> which contains the static variable declarations
   * which may be initialized from the static methods.
   */
  public ByteString staticDeclSource = new ByteString(256);

  /**
   * The name of the class.
   */
  protected String className;

  /**
   * The interface which defines the methods of this class.
   */
  protected Class interfaceClass;

  /**
   * Markers and placeholders for blocks of static initialization code
   * in the generated source.
   */
  public static final String staticInitBgnTag            = "THIS_IS_STATIC_INIT_BGN_MARKER";
  /**
   * These markers and placeholders are inserted as plain text into generated source. Any code that
   * searches for them must use these exact strings.
   */
  public static final String staticInitEndTag            = "THIS_IS_STATIC_INIT_END_MARKER";
  public static final String staticInitPlaceHolder       = "THIS_IS_STATIC_INIT_PLACE_HOLDER";

  public static final String preStaticInitBgnTag         = "THIS_IS_PRE_STATIC_INIT_BGN_MARKER";
  public static final String preStaticInitEndTag         = "THIS_IS_PRE_STATIC_INIT_END_MARKER";
  public static final String preStaticInitPlaceHolder    = "THIS_IS_PRE_STATIC_INIT_PLACE_HOLDER";

  public boolean areYouRemote()
  {
     return true;
  }

  public ClassCompilation(
      String  className,
      Class   interfaceClass
  )
  {
    this (
      className,
      interfaceClass,
      true
    );
  }

  /**
   * Strips the package from the interface name. When addCounter is true it appends the given name
   * and a new id. For example, interface a.b.Cart with name "Wrapper" and id 3 gives
   * "Cart_Wrapper3".
   */
  public ClassCompilation(
      String  className,
      Class   interfaceClass,
      boolean addCounter
  )
  {
    // Set the interface
    this.interfaceClass = interfaceClass;
    String interfaceName = interfaceClass.getName();
    int dotPos = interfaceName.lastIndexOf('.');

    if (dotPos >= 0)
      interfaceName = interfaceName.substring(dotPos+1);

    // Build the name of the class
    if (addCounter)
      this.className = interfaceName+'_'+className+getNextID();
    else
      this.className = interfaceName;
  }

	protected void addDmsImports()
	{
		source.append("// DMS begins\n");
		source.append("import com.dorbevel.server.ApplicationServer;\n"
									+"import oracle.dms.instrument.*;\n");
		source.append("// DMS ends\n");
	}


  public ByteString getSource()
  {
    return source;
  }

  public String getName()
  {
    return className;
  }

  public void resetSource()
  {
		// Setting this to null means compileMethods would fail with a NullPointerException after a
		// reset unless handledMethods is assigned again.
		handledMethods = null;
    source.reset();
    staticFuncSource.reset();
    staticDeclSource.reset();

    // Each method compilation is reset before the list is dropped, so that method sources do not
    // leak into a later compile.
    if (methods != null && methods.size() > 0)
    {
      for (int i = 0; i < methods.size(); i++)
      {
        MethodCompilation meth = (MethodCompilation) methods.get(i);
        meth.reset();
      }
      methods = new ArrayList(0);
    }

  }

  /**
   * Merges each method's three buffers into this class's buffers, keeping each method's static
   * declarations with its initializer code.
   */
  protected void appendMethods()
  {
    for(int i = 0; i < methods.size(); i++)
    {
      source.append(((MethodCompilation) methods.get(i)).getSource());
      staticDeclSource.append(((MethodCompilation) methods.get(i)).staticDeclSource);
      staticFuncSource.append(((MethodCompilation) methods.get(i)).staticFuncSource);
    }
  }

  public abstract void compile()
    throws
      CompilationException;

  public void preCompile()
    throws
      CompilationException
  {
  }

  protected void compileMethods()
    throws
      CompilationException
  {
		// getMethods also returns methods inherited through superinterfaces. The same signature
		// can therefore appear more than once; it is wrapped only once, by matching name and
		// parameter types.
		Method[] methodDefinitions = interfaceClass.getMethods();
		for (int i = 0; i < methodDefinitions.length; i++)
		{
			Method method = methodDefinitions[i];
			if (Modifier.isStatic(method.getModifiers()) || method.getName().equals("<clinit>"))
				continue;
			boolean handled = false;
			for (int y = 0; y < handledMethods.size(); y++)
			{
				Method handledMethod = (Method)handledMethods.get(y);
				if (handledMethod.getName().equals(method.getName()))
				{
					if (Arrays.asList(handledMethod.getParameterTypes()).equals(Arrays.asList(method.getParameterTypes())))
					{
						handled = true;
						break;
					}
				}
			}
			if (!handled)
			{
				handledMethods.add(method);
				// A null result means the method is not to be wrapped, for example one declared on
				// EJBObject itself. It is still recorded as handled.
				MethodCompilation methodCompilation = compileMethod(methodDefinitions[i]);

				if (methodCompilation != null)
				{
					methods.add(methodCompilation);
				}
			}
		}
  }

  public abstract MethodCompilation compileMethod(
    Method  method

  )
    throws
      CompilationException;

  public static int getNextID()
  {
    return (id++);
  }


  /**
   * Opens a static block whose body runs only when DMS_GATE is true. It declares the local
   * beanTypeNoun that staticFuncSource assigns. addStaticFuncEnd must follow it to close both
   * braces.
   */
  public static void addStaticFuncBgn(ByteString src)
  {
    src.append("\n" +
    "static {\n" +
    "NounIntf beanTypeNoun;\n" +
    "if (ApplicationServer.DMS_GATE) {\n");
  }

  public static void addStaticFuncEnd(ByteString src)
  {
    src.append("\n" +
    "}\n" +
    "}\n");
  }

	public static String convertRemoteException(String statement)
	{
		return convertRemoteException(statement, true);
	}

  /**
   * When local is true, the statement is wrapped so that a RemoteException becomes an
   * EJBException, which local clients can receive. Otherwise the statement is only enclosed in a
   * block.
   */
  public static String convertRemoteException(String statement, boolean local)
  {
		if (local)
			return "\n{\ntry{\n"+statement+";\n"+"}catch(java.rmi.RemoteException exyz) {\n"+
     				 "throw new javax.ejb.EJBException(exyz.getMessage());\n"+
    				 "}\n}\n";
		else
			return "\n{"+statement+";\n}\n";
  }


}
