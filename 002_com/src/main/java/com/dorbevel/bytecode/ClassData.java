package com.dorbevel.bytecode;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a class file: its name and superclass (internal form, e.g. "java/lang/Object"),
 * interfaces, fields and methods. Built up to generate a class, or read from a class file.
 */
public class ClassData
{
  public ByteString name;
  public ByteString superName;
  /**
   * 0x21 is ACC_PUBLIC | ACC_SUPER, the flags of an ordinary public class.
   */
  public int accessFlags = 0x21;
  public final List interfaces = new ArrayList();
  public final List fields = new ArrayList();
  /**
   * Grows by doubling, so the ninth method turns 8 slots into 16. Only the first methodCount
   * entries are valid.
   */
  public MethodData[] methods = new MethodData[8];
  public int methodCount;

  public ClassData(ByteString name, ByteString superName)
  {
    this.name = name;
    this.superName = superName;
  }

  public void addInterface(ByteString name)
  {
    interfaces.add(name);
  }

  public void addField(FieldData field)
  {
    fields.add(field);
  }

  public void addMethod(MethodData method)
  {
    if (methodCount == methods.length)
    {
      // Doubling keeps repeated adds cheap. Entries past methodCount are not copied.
      MethodData[] grown = new MethodData[2 * methods.length];
      System.arraycopy(methods, 0, grown, 0, methodCount);
      methods = grown;
    }
    methods[methodCount++] = method;
  }

  public ByteString getBinary(ClassSerialization serialization) throws CompilationException
  {
    return serialization.write(this);
  }
}
