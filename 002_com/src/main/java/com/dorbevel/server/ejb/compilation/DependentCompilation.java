/*
 * Writes the source of a serializable subclass of a dependent type whose deepCopy returns
 * EJBUtils.cloneLocalObject(this, null). compileMethod yields null for every method, so the
 * generated class gets no per-method code.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.Dependent;

import java.lang.reflect.Method;

/**
 * Generates the container's subclass of a dependent class: its deepCopy gives entities their
 * own copy of a dependent value.
 */
public class DependentCompilation extends ClassCompilation
{
  protected final Compilation compilation;
  protected final Dependent dependent;
  protected final DatabaseSchema schema;

  public DependentCompilation(Compilation compilation, Dependent dependent, Class type, DatabaseSchema schema)
  {
    super("Dependent", type, true);
    this.compilation = compilation;
    this.dependent = dependent;
    this.schema = schema;
  }

  public boolean areYouRemote()
  {
    return false;
  }

  public MethodCompilation compileMethod(Method method)
  {
    return null;
  }

  public void compile()
  {
    // The generated class, named className, extends the dependent type itself and adds only
    // Serializable and deepCopy.
    source.append("public class " + className + " extends " + interfaceClass.getName() + " implements java.io.Serializable\n{\n"
                  + "public Object deepCopy()\n{\nreturn com.dorbevel.server.ejb.EJBUtils.cloneLocalObject(this, null);\n}\n}\n");
  }
}
