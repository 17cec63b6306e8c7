/*
 * Holds a method's name, descriptor, flags and optional code, and turns them into a BCEL Method
 * when the class is written. build prepares a MethodGen and asks generate for the body. The
 * default body copies the attached RawCodeAttribute, and subclasses override generate to emit code
 * of their own.
 */
package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

/**
 * A method: name, descriptor (e.g. "()V"), access flags and its code, if it has any.
 */
public class MethodData
{
  public ByteString name;
  public ByteString descriptor;
  public int accessFlags;
  /**
   * Stays null until add is called. The default generate uses it, so a concrete method that does
   * not override generate needs add first.
   */
  protected RawCodeAttribute code;

  public MethodData(ByteString name, ByteString descriptor, int accessFlags)
  {
    this.name = name;
    this.descriptor = descriptor;
    this.accessFlags = accessFlags;
  }

  public void add(RawCodeAttribute code)
  {
    this.code = code;
  }

  public RawCodeAttribute getCodeAttribute()
  {
    return code;
  }

  /**
   * Builds the class file method; the method body comes from generate.
   */
  Method build(ClassGen classGen)
  {
    // Abstract and native methods get no instruction list and no generate call.
    boolean hasCode = (accessFlags & (Const.ACC_ABSTRACT | Const.ACC_NATIVE)) == 0;
    InstructionList instructions = hasCode ? new InstructionList() : null;
    String desc = descriptor.toString();
    MethodGen method = new MethodGen(accessFlags, Type.getReturnType(desc), Type.getArgumentTypes(desc), null,
      name.toString(), classGen.getClassName(), instructions, classGen.getConstantPool());
    if (hasCode)
    {
      generate(classGen, method, instructions);
      // Max stack and locals can only be computed once generate has appended every instruction.
      method.setMaxStack();
      method.setMaxLocals();
    }
    Method result = method.getMethod();
    // The list is disposed only after getMethod has produced the finished Method from it.
    if (hasCode)
      instructions.dispose();
    return result;
  }

  protected void generate(ClassGen classGen, MethodGen method, InstructionList instructions)
  {
    code.generate(classGen, method, instructions);
  }
}
