/*
 * Produces the static initialiser of a generated proxy. For each index i it pushes i, calls
 * Proxy.__getCurrentMethod(i) and stores the result in the static field METHOD_i.
 */
package com.dorbevel.bytecode;

import java.util.List;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * The static initialiser of a generated proxy: METHOD_i = Proxy.__getCurrentMethod(i) for each
 * of its methods.
 */
public class ProxyInitializationCodeAttribute extends RawCodeAttribute
{
  private final List methods;

  public ProxyInitializationCodeAttribute(List methods)
  {
    // There are no raw bytes; generate is overridden and emits the instructions itself.
    super(null);
    this.methods = methods;
  }

  protected void generate(ClassGen classGen, MethodGen method, InstructionList il)
  {
    InstructionFactory factory = new InstructionFactory(classGen);
    ObjectType methodType = new ObjectType("java.lang.reflect.Method");
    // Only the size of the list is used. The class being generated must declare static Method
    // fields METHOD_0 up to METHOD_(size-1).
    for (int i = 0; i < methods.size(); i++)
    {
      il.append(new PUSH(classGen.getConstantPool(), i));
      il.append(factory.createInvoke("com.dorbevel.reflect.Proxy", "__getCurrentMethod", methodType, new Type[] { Type.INT }, Const.INVOKESTATIC));
      il.append(factory.createFieldAccess(classGen.getClassName(), "METHOD_" + i, methodType, Const.PUTSTATIC));
    }
    il.append(InstructionConst.RETURN);
  }
}
