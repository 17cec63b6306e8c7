/*
 * Generates a public constructor whose parameters match a given superclass constructor. Its body
 * loads this and every argument in order, then calls the superclass constructor with
 * invokespecial.
 */
package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

import java.lang.reflect.Constructor;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

/**
 * A public constructor with the parameters of a superclass constructor that passes them on to it.
 */
public class ConstructorMethodData extends MethodData
{
  private final Constructor superConstructor;

  public ConstructorMethodData(Constructor superConstructor)
  {
    // The descriptor comes from the super constructor's parameters; for example, (int, String)
    // gives "(ILjava/lang/String;)V".
    super(new ByteString("<init>"), new ByteString(Type.getMethodSignature(Type.VOID, Type.getTypes(superConstructor.getParameterTypes()))), Const.ACC_PUBLIC);
    this.superConstructor = superConstructor;
  }

  protected void generate(ClassGen classGen, MethodGen method, InstructionList instructions)
  {
    Type[] arguments = method.getArgumentTypes();
    instructions.append(InstructionConst.ALOAD_0);
    // Slots advance by each type's size, so long and double take two slots. For (long, int), the
    // loads read slot 1 and then slot 3.
    for (int i = 0, slot = 1; i < arguments.length; slot += arguments[i++].getSize())
      instructions.append(InstructionFactory.createLoad(arguments[i], slot));
    // The call targets the constructor's declaring class with the same argument types, so the
    // descriptors match.
    instructions.append(new InstructionFactory(classGen).createInvoke(superConstructor.getDeclaringClass().getName(), "<init>",
      Type.VOID, arguments, Const.INVOKESPECIAL));
    instructions.append(InstructionConst.RETURN);
  }
}
