package com.dorbevel.sql;

import java.lang.reflect.Method;

import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.MethodGen;

/**
 * Supplies what a proxy class is made of: its super class and interfaces, its constructor and
 * forwarding methods, and its first instance.
 */
public interface BCELProxyBuilder
{
  public Class getProxySuperClass(Class type);

  public Class[] getProxyInterfaces(Class type);

  public MethodGen buildConstructor(String className, Class superClass, ConstantPoolGen cp, InstructionFactory factory);

  public MethodGen buildMethod(String className, Class intf, Method m, ConstantPoolGen cp, InstructionFactory factory);

  public Object instantiate(Class clazz) throws InstantiationException;
}
