/*
 * Generates Java source, appended line by line to a byte string, for either the home or the EJB
 * object class of an entity, local or remote, chosen by the constructor and setHome. setHome has
 * to come before the first getName or generateCode, because the class name and the generated class
 * both depend on it. The home's source names the EJB object class through the bean generator's
 * getName, so setBeanGenerator must precede the home's generateCode. Each generated method calls
 * the bean instance held by an entity context, and checked exceptions that the interface does not
 * declare are wrapped in an EJBException.
 */
package com.oracle.server.ejb.container.codegen;

import com.dorbevel.server.ejb.compilation.ClassCompilation;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;
import com.oracle.server.ejb.container.deployment.EntityDescriptorImpl;

import java.lang.reflect.Method;

/**
 * Writes, line by line, the home or EJB object class of an entity kept by a pluggable
 * persistence manager. The bean instance keeps its own state (its ejbLoad, ejbStore and ejbFind
 * methods talk to the persistence manager); the generated classes run the calls and transactions
 * around it.
 */
public class EntityPrintlnCodeGenerator implements CodeGenerator
{
  private final Compilation compilation;
  private final EntityDescriptorImpl entity;
  private final boolean local;
  private boolean home;
  private CodeGenerator beanGenerator;
  private CodeGenerator homeGenerator;
  /**
   * Reused by every generateCode call, which clears it first.
   */
  private final ByteString source = new ByteString(1024);
  private String name;

  public EntityPrintlnCodeGenerator(Compilation compilation, ContainerEntityDescriptor entity, boolean local)
  {
    this.compilation = compilation;
    // Cast to the implementation class, whose name getters and setters are used below; a
    // descriptor of another class throws ClassCastException here.
    this.entity = (EntityDescriptorImpl)entity;
    this.local = local;
  }

  public void setHome(boolean home)
  {
    this.home = home;
  }

  public void setBeanGenerator(CodeGenerator generator)
  {
    beanGenerator = generator;
  }

  public void setHomeGenerator(CodeGenerator generator)
  {
    homeGenerator = generator;
  }

  /**
   * The generated class name: the one the descriptor names, else a new one it is told about.
   */
  public String getName()
  {
    // Computed once and cached, so home and local must be final by the first call.
    if (name == null)
    {
      name = home ? (local ? entity.getLocalHomeImplClassName() : entity.getHomeImplClassName())
                  : (local ? entity.getLocalImplClassName() : entity.getRemoteImplClassName());
      if (name == null)
      {
        Class type = home ? (local ? entity.getLocalHomeIntfClass() : entity.getHomeIntfClass())
                          : (local ? entity.getLocalIntfClass() : entity.getRemoteIntfClass());
        // Built from the interface's simple name: a home interface a.b.Account gives
        // Account_PMHome followed by the next compilation ID, an EJB object interface Account_PM
        // plus the ID.
        name = type.getName().substring(type.getName().lastIndexOf('.') + 1) + "_PM" + (home ? "Home" : "") + ClassCompilation.getNextID();
        // The new name is written back into the descriptor, so later readers of the descriptor get
        // the same class name.
        if (home && local)
          entity.setLocalHomeImplClassName(name);
        else if (home)
          entity.setHomeImplClassName(name);
        else if (local)
          entity.setLocalImplClassName(name);
        else
          entity.setRemoteImplClassName(name);
      }
    }
    return name;
  }

  public ByteString getSource()
  {
    return source;
  }

  private void println(String line)
  {
    source.append(line).append("\n");
  }

  public void generateCode()
  {
    // Clearing first lets generateCode run again without doubling the source.
    source.reset();
    // These imports let the generated code name the server classes without package prefixes.
    println("import com.dorbevel.server.*;");
    println("import com.dorbevel.server.ejb.*;");
    if (home)
      generateHome();
    else
      generateBean();
    // Only a home registers its class name, as the local or remote wrapper class of the entity
    // bean descriptor.
    if (home)
    {
      if (local)
        entity.getEntityBeanDescriptor().setLocalHomeWrapperClassName(getName());
      else
        entity.getEntityBeanDescriptor().setHomeWrapperClassName(getName());
    }
  }

  private static String parameters(Method method)
  {
    StringBuffer text = new StringBuffer();
    Class[] types = method.getParameterTypes();
    // Each parameter is named a followed by its index, so two parameters give a0 and a1, matching
    // what arguments writes.
    for (int i = 0; i < types.length; i++)
      text.append(i == 0 ? "" : ", ").append(ClassUtils.getSourceNotation(types[i], 0)).append(" a").append(i);
    return text.toString();
  }

  private static String arguments(Method method)
  {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < method.getParameterTypes().length; i++)
      text.append(i == 0 ? "" : ", ").append('a').append(i);
    return text.toString();
  }

  private void signature(Method method)
  {
    StringBuffer line = new StringBuffer("public " + ClassUtils.getSourceNotation(method.getReturnType(), 0) + " " + method.getName() + "(" + parameters(method) + ")");
    Class[] exceptions = method.getExceptionTypes();
    // The interface method's declared exceptions are copied, so the generated method keeps its
    // throws clause.
    for (int i = 0; i < exceptions.length; i++)
      line.append(i == 0 ? " throws " : ", ").append(exceptions[i].getName());
    println(line.toString());
  }

  private void generateBean()
  {
    Class type = local ? entity.getLocalIntfClass() : entity.getRemoteIntfClass();
    // The bean is fetched from the context at each call, cast to the EJB class, because
    // reActivateNew can replace the context.
    String bean = "((" + entity.getEJBClass().getName() + ")context.getObject())";
    println("public class " + getName() + " extends EntityEJBObject implements " + type.getName());
    println("{");
    println("private Object primaryKey;");
    println("public " + getName() + "(DorbevelEntityContext context, AbstractEJBHome home)");
    println("{");
    println("this.context = context;");
    println("setMyHome(home);");
    // Writes a literal true or false, depending on whether this generator writes a remote class.
    println("isRemote = " + !local + ";");
    // Registers the new object with its context as that context's local or remote wrapper.
    println("context." + (local ? "localWrapper" : "remoteWrapper") + " = this;");
    println("}");
    println("public void setPK_X(Object primaryKey) { this.primaryKey = primaryKey; }");
    println("public Object getPrimaryKey_X() { return primaryKey; }");
    println("public Object getPrimaryKey() { return primaryKey; }");
    // Saving state only asks the bean to store itself; the bean does its own persistence.
    println("public void saveState(ApplicationServerTransaction transaction) throws java.rmi.RemoteException { context.getObject().ejbStore(); }");
    println("protected void reActivateNew() throws java.rmi.RemoteException");
    println("{");
    // If the context holds no bean, a fresh context is taken from the home, given this object as
    // wrapper and activated; in either case the bean then loads its state and the context is
    // marked not lazy.
    println("if (context.getObject() == null)");
    println("{");
    println("DorbevelEntityContext fresh = ((EntityEJBHome)getMyHome()).getContextInstance(ThreadState.getCurrentState());");
    println("fresh." + (local ? "localWrapper" : "remoteWrapper") + " = this;");
    println("context = fresh;");
    println("context.getObject().ejbActivate();");
    println("}");
    println("context.getObject().ejbLoad();");
    println("context.setLazy(false);");
    println("}");
    if (local)
    {
      println("public javax.ejb.EJBLocalHome getEJBLocalHome() { return (javax.ejb.EJBLocalHome)getMyHome(); }");
      // Identity is equality of primary keys alone, so this object's key has to be set before the
      // call.
      println("public boolean isIdentical(javax.ejb.EJBLocalObject other) { return other != null && primaryKey.equals(other.getPrimaryKey()); }");
      // The bean's ejbRemove runs at once, and removeAfterTransaction gets the current thread
      // state for the rest.
      println("public void remove() throws javax.ejb.RemoveException { context.getObject().ejbRemove(); removeAfterTransaction(ThreadState.getCurrentState()); }");
    }
    else
    {
      println("public javax.ejb.EJBHome getEJBHome() { return (javax.ejb.EJBHome)getMyHome(); }");
      // The handle is built from the home's binding path, the primary key and this object.
      println("public javax.ejb.Handle getHandle() { return new EntityHandle(getMyHome().getBindingPath(), primaryKey, this); }");
      println("public boolean isIdentical(javax.ejb.EJBObject other) throws java.rmi.RemoteException { return other != null && primaryKey.equals(other.getPrimaryKey()); }");
      println("public void remove() throws java.rmi.RemoteException, javax.ejb.RemoveException { context.getObject().ejbRemove(); removeAfterTransaction(ThreadState.getCurrentState()); }");
    }
    Method[] methods = type.getMethods();
    for (int i = 0; i < methods.length; i++)
    {
      Method method = methods[i];
      // Methods declared by EJBObject or EJBLocalObject are written above by hand, so only the
      // business methods are wrapped here.
      if (method.getDeclaringClass() == javax.ejb.EJBObject.class || method.getDeclaringClass() == javax.ejb.EJBLocalObject.class)
        continue;
      boolean isVoid = method.getReturnType() == Void.TYPE;
      signature(method);
      println("{");
      println("try");
      println("{");
      // The interface Method, found through EJBUtils.getMethod by name and parameter classes, is
      // handed to __begin, and the value it returns is later passed to __end.
      println("Object __call = __begin(EJBUtils.getMethod(" + type.getName() + ".class, \"" + method.getName() + "\", " + classes(method) + "));");
      if (!isVoid)
        println(ClassUtils.getSourceNotation(method.getReturnType(), 0) + " __result;");
      println("try { " + (isVoid ? "" : "__result = ") + bean + "." + method.getName() + "(" + arguments(method) + "); }");
      // A failure from the bean is passed to __end, and whatever it returns is thrown; a normal
      // return still calls __end with null and throws any result, so __end decides the outcome in
      // both cases.
      println("catch (Throwable __failure) { throw __end(__call, __failure); }");
      println("Throwable __after = __end(__call, null);");
      println("if (__after != null) throw __after;");
      if (!isVoid)
        println("return __result;");
      println("}");
      rethrow(method);
      println("}");
    }
    println("}");
  }

  private static String classes(Method method)
  {
    StringBuffer text = new StringBuffer("new Class[] {");
    Class[] types = method.getParameterTypes();
    for (int i = 0; i < types.length; i++)
      text.append(i == 0 ? "" : ", ").append(ClassUtils.getSourceNotation(types[i], 0)).append(".class");
    return text.append('}').toString();
  }

  private void rethrow(Method method)
  {
    println("catch (Throwable __t)");
    println("{");
    // Unchecked throwables, then those the interface method declares, pass through unchanged; any
    // other becomes an EJBException that carries only the original's text.
    println("if (__t instanceof RuntimeException) throw (RuntimeException)__t;");
    println("if (__t instanceof Error) throw (Error)__t;");
    Class[] exceptions = method.getExceptionTypes();
    for (int i = 0; i < exceptions.length; i++)
      println("if (__t instanceof " + exceptions[i].getName() + ") throw (" + exceptions[i].getName() + ")__t;");
    println("throw new javax.ejb.EJBException(__t.toString());");
    println("}");
  }

  private void generateHome()
  {
    Class type = local ? entity.getLocalHomeIntfClass() : entity.getHomeIntfClass();
    // The class instantiated is the concrete bean class when the descriptor names one, otherwise
    // the EJB class itself.
    String beanClass = entity.getConcreteBeanClassName() != null ? entity.getConcreteBeanClassName() : entity.getEJBClass().getName();
    String bean = "((" + entity.getEJBClass().getName() + ")__context.getObject())";
    println("public class " + getName() + " extends DBEntityEJBHome implements " + type.getName());
    println("{");
    println("public " + getName() + "() { beanName = \"" + entity.getBeanName() + "\"; isRemote = " + !local + "; }");
    println("protected javax.ejb.EntityBean createInstance() { return new " + beanClass + "(); }");
    println("protected void resetState(javax.ejb.EntityBean bean) { }");
    // Both local and remote homes create the EJB object class named by the bean generator.
    println("public EntityEJBObject createBeanWrapperInstance(DorbevelEntityContext context, boolean remote) { return new " + beanGenerator.getName() + "(context, this); }");
    // Keys are hashed and compared by their own hashCode and equals, and a null key equals only
    // another null.
    println("public int hashCode(Object key) { return key == null ? 0 : key.hashCode(); }");
    println("public boolean equals(Object first, Object second) { return first == null ? second == null : first.equals(second); }");
    // Each call makes a new context and a new wrapper with the key set; nothing here is kept by
    // key.
    println("public AbstractEJBObject getLazyInstance(Object key) throws java.rmi.RemoteException { return getWrapperByPK(ThreadState.getCurrentState().transaction, key); }");
    println("public AbstractEJBObject getWrapperByPK(ApplicationServerTransaction transaction, Object key) throws java.rmi.RemoteException");
    println("{");
    println("DorbevelEntityContext context = getContextInstance(ThreadState.getCurrentState());");
    println("EntityEJBObject object = createBeanWrapperInstance(context, " + !local + ");");
    println("object.setPK_X(key);");
    println("return object;");
    println("}");
    println("public javax.ejb.EJBObject getEJBObject(Object key) throws java.rmi.RemoteException { return (javax.ejb.EJBObject)getWrapperByPK(ThreadState.getCurrentState().transaction, key); }");
    // A local home removes through a wrapper made for the key, passing no transaction.
    if (local)
      println("public void remove(Object key) throws javax.ejb.RemoveException { ((javax.ejb.EJBLocalObject)getWrapperByPK(null, key)).remove(); }");
    else
    {
      println("public void remove(javax.ejb.Handle handle) throws java.rmi.RemoteException, javax.ejb.RemoveException { handle.getEJBObject().remove(); }");
      println("public void remove(Object key) throws java.rmi.RemoteException, javax.ejb.RemoveException { getEJBObject(key).remove(); }");
    }
    Method[] methods = type.getMethods();
    for (int i = 0; i < methods.length; i++)
    {
      Method method = methods[i];
      if (method.getDeclaringClass() == javax.ejb.EJBHome.class || method.getDeclaringClass() == javax.ejb.EJBLocalHome.class)
        continue;
      // The method name with its first letter raised picks the bean method: create gives ejbCreate
      // and ejbPostCreate, findByName gives ejbFindByName, and another name such as total gives
      // ejbHomeTotal.
      String suffix = Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);
      String returnType = ClassUtils.getSourceNotation(method.getReturnType(), 0);
      signature(method);
      println("{");
      println("try");
      println("{");
      println("ThreadState __state = ThreadState.getCurrentState();");
      println("DorbevelEntityContext __context = getContextInstance(__state);");
      if (method.getName().startsWith("create"))
      {
        // ejbCreate returns the primary key; the wrapper is made on the same context and given
        // that key, and ejbPostCreate runs before the wrapper is returned, cast to the interface's
        // return type.
        println("Object __pk = " + bean + ".ejb" + suffix + "(" + arguments(method) + ");");
        println("EntityEJBObject __wrapper = createBeanWrapperInstance(__context, " + !local + ");");
        println("__wrapper.setPK_X(__pk);");
        println(bean + ".ejbPost" + suffix + "(" + arguments(method) + ");");
        println("return (" + returnType + ")__wrapper;");
      }
      else if (method.getName().startsWith("find"))
      {
        println("Object __found = " + bean + ".ejb" + suffix + "(" + arguments(method) + ");");
        // The finder's context is released right after the bean answers; each key found then gets
        // its own new context through getWrapperByPK.
        println("releaseContextInstance(__context);");
        // A Collection return becomes an ArrayList of wrappers and an Enumeration return the
        // enumeration of a Vector of them; any other return is taken as a single key.
        if (java.util.Collection.class.isAssignableFrom(method.getReturnType()))
        {
          println("java.util.List __objects = new java.util.ArrayList();");
          println("for (java.util.Iterator __i = ((java.util.Collection)__found).iterator(); __i.hasNext(); )");
          println("__objects.add(getWrapperByPK(__state.transaction, __i.next()));");
          println("return __objects;");
        }
        else if (method.getReturnType() == java.util.Enumeration.class)
        {
          println("java.util.Vector __objects = new java.util.Vector();");
          println("for (java.util.Enumeration __e = (java.util.Enumeration)__found; __e.hasMoreElements(); )");
          println("__objects.addElement(getWrapperByPK(__state.transaction, __e.nextElement()));");
          println("return __objects.elements();");
        }
        else
          println("return (" + returnType + ")getWrapperByPK(__state.transaction, __found);");
      }
      else
        println((method.getReturnType() == Void.TYPE ? "" : "return ") + bean + ".ejbHome" + suffix + "(" + arguments(method) + ");");
      println("}");
      rethrow(method);
      println("}");
    }
    println("}");
  }
}
