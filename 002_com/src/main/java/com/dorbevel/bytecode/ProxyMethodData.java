/*
 * Generates a final proxy method that passes this, its Method object and its arguments to the
 * handler held by Proxy, then converts the handler's Object result to the declared return type.
 * The call is covered by exception handlers that rethrow allowed throwables and wrap any other
 * one. The METHOD_index field it reads must already be set by the proxy's static initialiser.
 */
package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * A Proxy subclass method that forwards to its invocation handler:
 * handler.invoke(this, METHOD_index, args), with primitive arguments boxed and the result
 * unboxed or cast. RuntimeExceptions, Errors and the declared exceptions pass through; any other
 * throwable is wrapped in an UndeclaredExceptionTypeException.
 */
public class ProxyMethodData extends MethodData
{
  private static final String PROXY = "com.dorbevel.reflect.Proxy";
  private static final String HANDLER = "com.dorbevel.reflect.InvocationHandler";
  private static final String UNDECLARED = "com.dorbevel.reflect.UndeclaredExceptionTypeException";
  private static final ObjectType METHOD = new ObjectType("java.lang.reflect.Method");
  private final Method method;
  private final int index;

  public ProxyMethodData(Method method, int index)
  {
    super(new ByteString(method.getName()), new ByteString(Type.getSignature(method)), Const.ACC_PUBLIC | Const.ACC_FINAL);
    this.method = method;
    this.index = index;
  }

  /**
   * int and char are special cases. Other primitives are capitalised, so boolean gives
   * java.lang.Boolean and long gives java.lang.Long.
   */
  private static String wrapper(Class primitive)
  {
    return primitive == Integer.TYPE ? "java.lang.Integer" : primitive == Character.TYPE ? "java.lang.Character"
      : "java.lang." + Character.toUpperCase(primitive.getName().charAt(0)) + primitive.getName().substring(1);
  }

  protected void generate(ClassGen classGen, MethodGen methodGen, InstructionList il)
  {
    InstructionFactory factory = new InstructionFactory(classGen);
    Class[] parameters = method.getParameterTypes();
    // start marks the first instruction covered by the exception handlers.
    InstructionHandle start = il.append(InstructionConst.ALOAD_0);
    // The stack is built as handler, this, METHOD_index and then the argument array, matching
    // invoke(Object, Method, Object[]).
    il.append(factory.createFieldAccess(PROXY, "handler", new ObjectType(HANDLER), Const.GETFIELD));
    il.append(InstructionConst.ALOAD_0);
    il.append(factory.createFieldAccess(classGen.getClassName(), "METHOD_" + index, METHOD, Const.GETSTATIC));
    int slot = 1;
    // A method with no parameters passes null rather than an empty array.
    if (parameters.length == 0)
      il.append(InstructionConst.ACONST_NULL);
    else
    {
      il.append(new PUSH(classGen.getConstantPool(), parameters.length));
      il.append(factory.createNewArray(Type.OBJECT, (short)1));
      for (int i = 0; i < parameters.length; i++)
      {
        Type type = Type.getType(parameters[i]);
        // For each element: duplicate the array, push the index, load the parameter, box it if
        // primitive, then store it.
        il.append(InstructionConst.DUP);
        il.append(new PUSH(classGen.getConstantPool(), i));
        il.append(InstructionFactory.createLoad(type, slot));
        // For (int, long, Object), the loads read slots 1, 2 and 4, and slot ends at 5, the first
        // free local. That slot is reused below to hold the caught throwable.
        slot += type.getSize();
        if (parameters[i].isPrimitive())
          il.append(factory.createInvoke(wrapper(parameters[i]), "valueOf", new ObjectType(wrapper(parameters[i])), new Type[] { type }, Const.INVOKESTATIC));
        il.append(InstructionConst.AASTORE);
      }
    }
    il.append(factory.createInvoke(HANDLER, "invoke", Type.OBJECT, new Type[] { Type.OBJECT, METHOD, new ArrayType(Type.OBJECT, 1) }, Const.INVOKEINTERFACE));
    Class result = method.getReturnType();
    InstructionHandle end;
    // For void methods, the handler's result is popped before returning.
    if (result == Void.TYPE)
      end = il.append(InstructionConst.POP);
    else if (result.isPrimitive())
    {
      // A primitive result is cast to its wrapper and unboxed; an int result, for example, goes
      // through Integer and intValue.
      il.append(factory.createCheckCast(new ObjectType(wrapper(result))));
      end = il.append(factory.createInvoke(wrapper(result), result.getName() + "Value", Type.getType(result), Type.NO_ARGS, Const.INVOKEVIRTUAL));
    }
    else
      end = il.append(factory.createCheckCast((org.apache.bcel.generic.ReferenceType)Type.getType(result)));
    il.append(InstructionFactory.createReturn(Type.getType(result)));

    // The handler target finds the exception on the stack, so a single athrow rethrows it.
    InstructionHandle rethrow = il.append(InstructionConst.ATHROW);
    // Handlers match in the order they are added. RuntimeException, Error and the declared
    // exceptions therefore come before the Throwable catch-all added last, and only other
    // throwables reach the wrapping code.
    methodGen.addExceptionHandler(start, end, rethrow, new ObjectType("java.lang.RuntimeException"));
    methodGen.addExceptionHandler(start, end, rethrow, new ObjectType("java.lang.Error"));
    Class[] exceptions = method.getExceptionTypes();
    for (int i = 0; i < exceptions.length; i++)
    {
      methodGen.addExceptionHandler(start, end, rethrow, new ObjectType(exceptions[i].getName()));
      // Each exception type is also added to the method's throws clause.
      methodGen.addException(exceptions[i].getName());
    }
    // The wrapper constructor receives the throwable's class name and the throwable itself.
    InstructionHandle wrap = il.append(InstructionFactory.createStore(Type.OBJECT, slot));
    il.append(factory.createNew(UNDECLARED));
    il.append(InstructionConst.DUP);
    il.append(InstructionFactory.createLoad(Type.OBJECT, slot));
    il.append(factory.createInvoke("java.lang.Object", "getClass", new ObjectType("java.lang.Class"), Type.NO_ARGS, Const.INVOKEVIRTUAL));
    il.append(factory.createInvoke("java.lang.Class", "getName", Type.STRING, Type.NO_ARGS, Const.INVOKEVIRTUAL));
    il.append(InstructionFactory.createLoad(Type.OBJECT, slot));
    il.append(factory.createInvoke(UNDECLARED, "<init>", Type.VOID, new Type[] { Type.STRING, Type.THROWABLE }, Const.INVOKESPECIAL));
    il.append(InstructionConst.ATHROW);
    methodGen.addExceptionHandler(start, end, wrap, Type.THROWABLE);
  }
}
