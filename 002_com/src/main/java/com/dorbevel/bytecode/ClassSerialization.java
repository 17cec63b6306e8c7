/*
 * Converts between class-file bytes and ClassData using BCEL. read parses with ClassParser, then
 * copies the name, superclass, flags and interfaces, plus fields and method bytecode when asked.
 * write rebuilds the class through ClassGen at version 45.3, adds each field, and lets each
 * MethodData build its own method. BCEL works with dotted names, so names are converted to and
 * from the slash form that ClassData holds.
 */
package com.dorbevel.bytecode;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.DataInputStream;
import java.io.IOException;

import org.apache.bcel.classfile.ClassFormatException;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Type;

/**
 * Reads class files into ClassData and writes ClassData as class files (format version 45.3,
 * which the JVM verifies without stack maps).
 */
public class ClassSerialization
{
  /**
   * Bit flags for the parts argument: READ_FIELDS | READ_METHODS (3) reads both, and 0 reads only
   * the header and interfaces.
   */
  public static final int READ_FIELDS = 1;
  public static final int READ_METHODS = 2;

  /**
   * Reads a class file. parts tells what to read (READ_FIELDS, READ_METHODS with their code);
   * into, when not null, receives the parts instead of a new ClassData. With checkName the class
   * must be the one named.
   */
  public ClassData read(String className, DataInputStream in, ClassData into, int parts, boolean checkName) throws IOException
  {
    JavaClass javaClass;
    try
    {
      javaClass = new ClassParser(in, className).parse();
    }
    catch (ClassFormatException e)
    {
      // BCEL's checked format error becomes a ClassFormatError that names the class being read.
      throw new ClassFormatError(className + ": " + e.getMessage());
    }
    // BCEL returns the dotted name, so className must be dotted for this check to pass.
    if (checkName && !javaClass.getClassName().equals(className))
      throw new ClassFormatError("Expected " + className + ", read " + javaClass.getClassName());
    ClassData data = into;
    if (data == null)
      data = new ClassData(internal(javaClass.getClassName()), internal(javaClass.getSuperclassName()));
    // Flags overwrite those of into, while interfaces below are appended to whatever into already
    // holds.
    data.accessFlags = javaClass.getAccessFlags();
    String[] interfaces = javaClass.getInterfaceNames();
    for (int i = 0; i < interfaces.length; i++)
      data.addInterface(internal(interfaces[i]));
    if ((parts & READ_FIELDS) != 0)
    {
      Field[] fields = javaClass.getFields();
      for (int i = 0; i < fields.length; i++)
        data.addField(new FieldData(new ByteString(fields[i].getName()), new ByteString(fields[i].getSignature()), fields[i].getAccessFlags()));
    }
    if ((parts & READ_METHODS) != 0)
    {
      Method[] methods = javaClass.getMethods();
      for (int i = 0; i < methods.length; i++)
      {
        MethodData method = new MethodData(new ByteString(methods[i].getName()), new ByteString(methods[i].getSignature()), methods[i].getAccessFlags());
        Code code = methods[i].getCode();
        // Only the instruction bytes of the Code attribute are kept. Abstract and native methods
        // have no Code, so they get no code attribute.
        if (code != null)
          method.add(new RawCodeAttribute(new ByteString(code.getCode())));
        data.addMethod(method);
      }
    }
    return data;
  }

  /**
   * Example: "java.lang.Object" becomes "java/lang/Object".
   */
  private static ByteString internal(String name)
  {
    return new ByteString(name.replace('.', '/'));
  }

  public ByteString write(ClassData data) throws CompilationException
  {
    try
    {
      String[] interfaces = new String[data.interfaces.size()];
      for (int i = 0; i < interfaces.length; i++)
        interfaces[i] = data.interfaces.get(i).toString().replace('/', '.');
      ClassGen classGen = new ClassGen(data.name.toString().replace('/', '.'), data.superName.toString().replace('/', '.'),
        "<generated>", data.accessFlags, interfaces);
      // Major 45, minor 3 is the class-file version described above.
      classGen.setMajor(45);
      classGen.setMinor(3);
      for (int i = 0; i < data.fields.size(); i++)
      {
        FieldData field = (FieldData)data.fields.get(i);
        // The field descriptor string is parsed back into a BCEL Type.
        classGen.addField(new FieldGen(field.accessFlags, Type.getType(field.descriptor.toString()), field.name.toString(), classGen.getConstantPool()).getField());
      }
      for (int i = 0; i < data.methodCount; i++)
        classGen.addMethod(data.methods[i].build(classGen));
      return new ByteString(classGen.getJavaClass().getBytes());
    }
    catch (RuntimeException e)
    {
      // BCEL reports bad input with runtime exceptions; they are rethrown as a
      // CompilationException that names the class.
      throw new CompilationException("Error generating class " + data.name + ": " + e);
    }
  }
}
