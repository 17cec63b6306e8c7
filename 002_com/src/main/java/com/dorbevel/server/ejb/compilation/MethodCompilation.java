/*
 * Base for generating the source of one method of a generated class. A subclass's compile writes
 * the method into source using the helpers here for header, argument lists, boxing and exception
 * mapping. Static declarations, such as the Method field declareMethodField adds, go to
 * staticDeclSource rather than source. Parameters are always named a0, a1 and so on, which keeps
 * the signature and the argument lists in agreement; reset empties all three buffers for another
 * run.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * Generates the source of one method of a generated class; static fields it needs go to
 * staticDeclSource, code for the class's static block to staticFuncSource.
 */
public abstract class MethodCompilation
{
  protected final ClassCompilation owner;
  protected final Method method;
  /**
   * Name used in generated calls, which may differ from method.getName(); appendSignature takes
   * its name separately.
   */
  protected final String name;
  protected final boolean local;
  protected ByteString source = new ByteString(256);
  public ByteString staticDeclSource = new ByteString(64);
  public ByteString staticFuncSource = new ByteString(64);

  protected MethodCompilation(ClassCompilation owner, Method method, String name, boolean local)
  {
    this.owner = owner;
    this.method = method;
    this.name = name;
    this.local = local;
  }

  public abstract void compile() throws CompilationException;

  public ByteString getSource()
  {
    return source;
  }

  public Method getMethod()
  {
    return method;
  }

  public void reset()
  {
    source.reset();
    staticDeclSource.reset();
    staticFuncSource.reset();
  }

  /**
   * "public ReturnType name(T0 a0, ...) throws E1, ...\n" of the method.
   */
  protected void appendSignature(String methodName)
  {
    // For int find(String, int) throws X this gives "public int find(<String> a0, int a1) throws
    // X", each type spelled by getSourceNotation.
    source.append("public " + ClassUtils.getSourceNotation(method.getReturnType(), 0) + " " + methodName + "(" + getParameters() + ")");
    Class[] exceptions = method.getExceptionTypes();
    for (int i = 0; i < exceptions.length; i++)
      source.append((i == 0 ? " throws " : ", ") + exceptions[i].getName());
    source.append("\n");
  }

  protected String getParameters()
  {
    StringBuffer text = new StringBuffer();
    Class[] types = method.getParameterTypes();
    for (int i = 0; i < types.length; i++)
      text.append(i == 0 ? "" : ", ").append(ClassUtils.getSourceNotation(types[i], 0)).append(" a").append(i);
    return text.toString();
  }

  public String getArguments()
  {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < method.getParameterTypes().length; i++)
      text.append(i == 0 ? "" : ", ").append('a').append(i);
    return text.toString();
  }

  /**
   * "new Object[] {a0, ...}" with primitives boxed.
   */
  public String getBoxedArguments()
  {
    StringBuffer text = new StringBuffer("new Object[] {");
    Class[] types = method.getParameterTypes();
    for (int i = 0; i < types.length; i++)
      text.append(i == 0 ? "" : ", ").append(box(types[i], "a" + i));
    return text.append('}').toString();
  }

  /**
   * Parallel arrays: each wrapper belongs to the primitive at the same index; void is in neither,
   * so box and unbox treat it as a reference type.
   */
  private static final Class[] PRIMITIVES = {boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class};
  private static final String[] WRAPPERS = {"Boolean", "Byte", "Character", "Short", "Integer", "Long", "Float", "Double"};

  /**
   * box(int.class, "a1") gives "java.lang.Integer.valueOf(a1)"; reference types come back
   * unchanged.
   */
  protected static String box(Class type, String expression)
  {
    for (int i = 0; i < PRIMITIVES.length; i++)
      if (PRIMITIVES[i] == type)
        return "java.lang." + WRAPPERS[i] + ".valueOf(" + expression + ")";
    return expression;
  }

  /**
   * expression (an Object) cast or unboxed to type.
   */
  protected static String unbox(Class type, String expression)
  {
    // unbox(int.class, "x") gives "((java.lang.Integer)x).intValue()", the accessor named after
    // the primitive; reference types get a plain cast.
    for (int i = 0; i < PRIMITIVES.length; i++)
      if (PRIMITIVES[i] == type)
        return "((java.lang." + WRAPPERS[i] + ")" + expression + ")." + type.getName() + "Value()";
    return "(" + ClassUtils.getSourceNotation(type, 0) + ")" + expression;
  }

  /**
   * A catch clause that lets runtime exceptions, errors and the declared exceptions through and
   * turns anything else into an EJBException.
   */
  protected void appendRethrowClauses()
  {
    // Runtime exceptions and errors are tested first, then declared exceptions in declaration
    // order; anything else becomes an EJBException carrying only toString.
    source.append("catch (Throwable __t)\n{\nif (__t instanceof RuntimeException)\nthrow (RuntimeException)__t;\n"
                  + "if (__t instanceof Error)\nthrow (Error)__t;\n");
    Class[] exceptions = method.getExceptionTypes();
    for (int i = 0; i < exceptions.length; i++)
      source.append("if (__t instanceof " + exceptions[i].getName() + ")\nthrow (" + exceptions[i].getName() + ")__t;\n");
    source.append("throw new javax.ejb.EJBException(__t.toString());\n}\n");
  }

  /**
   * A static field holding the interface method, named after a fresh id.
   */
  protected String declareMethodField()
  {
    // Each call yields a field with a fresh id, e.g. __m17, so overloads in one class get separate
    // fields; the canonical name writes nested declaring classes with dots.
    String field = "__m" + ClassCompilation.getNextID();
    StringBuffer types = new StringBuffer();
    Class[] parameters = method.getParameterTypes();
    for (int i = 0; i < parameters.length; i++)
      types.append(i == 0 ? "" : ", ").append(ClassUtils.getSourceNotation(parameters[i], 0)).append(".class");
    staticDeclSource.append("private static final java.lang.reflect.Method " + field + " = com.dorbevel.server.ejb.EJBUtils.getMethod(" +
                            method.getDeclaringClass().getCanonicalName() + ".class, \"" + method.getName() + "\", new Class[] {" + types + "});\n");
    return field;
  }
}
