package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;

/**
 * A method's Code attribute as the bytecode bytes of the method body.
 */
public class RawCodeAttribute
{
  protected ByteString code;

  public RawCodeAttribute(ByteString code)
  {
    this.code = code;
  }

  public ByteString getCode()
  {
    return code;
  }

  /**
   * Appends the instructions to a method being generated. Raw code is copied as it is, so it
   * must not refer to a constant pool.
   */
  protected void generate(ClassGen classGen, MethodGen method, InstructionList instructions)
  {
    // A null code fails here. Subclasses that pass null, as the proxy initialiser does, must
    // override this.
    instructions.append(new InstructionList(code.getBytes(false)));
  }
}
