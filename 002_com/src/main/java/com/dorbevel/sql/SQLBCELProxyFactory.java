/*
 * Hands out proxies by cloning one cached prototype per proxy name. The first request for a name
 * asks the builder for the super class, interfaces and method code, generates and defines the
 * class through the loader, and instantiates it; later requests only clone. Generation runs under
 * the prototypes lock, so a class is defined once per name even under concurrent first requests.
 */
package com.dorbevel.sql;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.MethodGen;

/**
 * Makes the SQL proxies: for each proxied class a proxy class is generated once, extending the
 * builder's super class and implementing its interfaces, with a forwarding method for every
 * interface method the super class leaves abstract. Each proxy is a clone of the class's first
 * instance with its own target and parent.
 */
public class SQLBCELProxyFactory
{
  private final BCELProxyClassLoader loader;
  /**
   * Proxy name to the first instance of its class; a second type the builder maps to the same name
   * reuses that class, whatever its own super class.
   */
  private final Map prototypes = new HashMap();

  public SQLBCELProxyFactory(BCELProxyClassLoader loader)
  {
    this.loader = loader;
  }

  public SQLBCELProxy createSQLBCELProxy(Class type, SQLBCELProxyBuilder builder) throws InstantiationException
  {
    Class superClass = builder.getProxySuperClass(type);
    if (superClass == null)
      throw new InstantiationException("No SQL proxy for " + type.getName());
    String name = builder.getProxyName(type);
    SQLBCELProxy prototype;
    synchronized (prototypes)
    {
      prototype = (SQLBCELProxy) prototypes.get(name);
      if (prototype == null)
      {
        prototype = (SQLBCELProxy) builder.instantiate(generate(name, superClass, builder.getProxyInterfaces(type), builder));
        prototypes.put(name, prototype);
      }
    }
    // Each proxy is a clone carrying the builder's current target and parent; a null clone is
    // treated as failure.
    SQLBCELProxy proxy = (SQLBCELProxy) prototype.clone(builder.m_target, builder.m_parent);
    if (proxy == null)
      throw new InstantiationException("Could not clone the proxy of " + type.getName());
    proxy.setFactory(this);
    return proxy;
  }

  private Class generate(String name, Class superClass, Class[] interfaces, BCELProxyBuilder builder)
  {
    if (interfaces == null)
      interfaces = new Class[0];
    String[] names = new String[interfaces.length];
    for (int i = 0; i < interfaces.length; i++)
      names[i] = interfaces[i].getName();
    ClassGen cg = new ClassGen(name, superClass.getName(), "<generated>", Constants.ACC_PUBLIC | Constants.ACC_SUPER, names);
    InstructionFactory factory = new InstructionFactory(cg);
    add(cg, builder.buildConstructor(name, superClass, cg.getConstantPool(), factory));

    List candidates = new ArrayList(Arrays.asList(superClass.getMethods()));
    for (int i = 0; i < interfaces.length; i++)
      candidates.addAll(Arrays.asList(interfaces[i].getMethods()));
    Set done = new HashSet();
    for (int i = 0; i < candidates.size(); i++)
    {
      Method m = (Method) candidates.get(i);
      // Only abstract methods need a body, and each signature is handled once: the key is name
      // plus parameter types, so the same method from two interfaces, or with a different return
      // type, gets one forwarding method.
      if (!Modifier.isAbstract(m.getModifiers()) || !done.add(m.getName() + Arrays.asList(m.getParameterTypes())))
        continue;
      try
      {
        // A public concrete method of the super class already implements this one, so it is
        // skipped; NoSuchMethodException means the super class has no public method of that
        // signature, and the method is generated.
        if (!Modifier.isAbstract(superClass.getMethod(m.getName(), m.getParameterTypes()).getModifiers()))
          continue;
      }
      catch (NoSuchMethodException e)
      {
      }
      add(cg, builder.buildMethod(name, m.getDeclaringClass(), m, cg.getConstantPool(), factory));
    }
    byte[] data = cg.getJavaClass().getBytes();
    return loader.defineProxyClass(name, data);
  }

  /**
   * Stack and local sizes are computed from the instructions before the Method is built from them;
   * the instruction list is disposed afterwards.
   */
  private static void add(ClassGen cg, MethodGen mg)
  {
    mg.setMaxStack();
    mg.setMaxLocals();
    cg.addMethod(mg.getMethod());
    mg.getInstructionList().dispose();
  }
}
