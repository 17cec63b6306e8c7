/*
 * Generates, with BCEL, the bytecode of SQL proxy classes: a constructor that hands target and
 * parent to the proxy superclass, and one forwarding method per interface method that calls the
 * target, wraps SQL results in further proxies and routes SQLExceptions through
 * handleSQLException. Two static maps tie JDBC interfaces to extra interfaces and to proxy
 * superclasses. A lookup for a concrete type falls back to the most derived registered interface
 * it implements and caches that answer under the concrete type. Class objects are loaded lazily
 * into static fields through classForName.
 */
package com.dorbevel.sql;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.CHECKCAST;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * Builds the BCEL generated SQL proxies.
 *
 * @see com.dorbevel.sql.BCELProxyBuilder
 */
public class SQLBCELProxyBuilder implements BCELProxyBuilder {

  /**
   * The BCEL type used both for the catch variable and as the catch type of the generated handler;
   * the cached Class field is still null at this point, so classForName loads it, and since that
   * field has no initializer the stored value survives the rest of static initialization.
   */
  private final static ObjectType SQLEXCEPTION_TYPE = new ObjectType(
    ((SQLBCELProxyBuilder.sqlExceptionClass == null) ? (SQLBCELProxyBuilder.sqlExceptionClass = classForName("java.sql.SQLException")) : SQLBCELProxyBuilder.sqlExceptionClass).getName());

  /**
   * Used as the second constructor parameter type and as the return type of the generated
   * getProxyForReturnedObject call.
   */
  private final static ObjectType SQLBCELPROXY_TYPE = new ObjectType(
    ((SQLBCELProxyBuilder.sqlBcelProxyClass == null) ? (SQLBCELProxyBuilder.sqlBcelProxyClass = classForName("com.dorbevel.sql.SQLBCELProxy")) : SQLBCELProxyBuilder.sqlBcelProxyClass).getName());

  /**
   * The target instance for the proxy
   */
  protected Object m_target;

  /**
   * The parent proxy
   */
  protected SQLBCELProxy m_parent;

  /**
   * The map for all the interface translations
   */
  private static Map m_proxyInterfaceMap = new HashMap();

  /**
   * The map for all the super class translations.
   */
  private static Map m_proxySuperClassMap = new HashMap();

  /**
   * Only the signature parsing in buildMethod holds this lock.
   */
  private static Object bcelLockObject = new Object();

  /**
   * Each of these Class fields is null until its first use, when the surrounding conditional
   * expression loads it once through classForName and keeps it.
   */
  static Class sqlExceptionClass;
  static Class sqlBcelProxyClass;

  static Class connectionClass;
  static Class oracleConnectionClass;

  static Class statementClass;
  static Class oracleStatementClass;

  static Class preparedStatementClass;
  static Class oraclePreparedStatementClass;

  static Class callableStatementClass;
  static Class oracleCallableStatementClass;

  static Class resultSetClass;
  static Class oracleResultSetClass;

  static Class objectClass;

  /**
   * Read only by isFilterType to decide how generated methods reach their target.
   */
  static Class filterConnectionClass;
  static Class filterStatementClass;
  static Class filterResultSetClass;

  static {
    // Every JDBC interface maps to a one-element array holding its Oracle interface; classForName
    // throws NoClassDefFoundError if any of these classes is absent, so loading this builder then
    // fails.
    m_proxyInterfaceMap.put( (connectionClass == null) ? (connectionClass = classForName("java.sql.Connection")) : connectionClass,
                             new Class[] { (oracleConnectionClass == null) ? (oracleConnectionClass = classForName("oracle.jdbc.internal.OracleConnection")) : oracleConnectionClass });

    m_proxyInterfaceMap.put( (statementClass == null) ? (statementClass = classForName("java.sql.Statement")) : statementClass,
                             new Class[] { (oracleStatementClass == null) ? (oracleStatementClass = classForName("oracle.jdbc.OracleStatement")) : oracleStatementClass });

    m_proxyInterfaceMap.put( (preparedStatementClass == null) ? (preparedStatementClass = classForName("java.sql.PreparedStatement")) : preparedStatementClass,
                             new Class[] { (oraclePreparedStatementClass == null) ? (oraclePreparedStatementClass = classForName("oracle.jdbc.OraclePreparedStatement")) : oraclePreparedStatementClass });

    m_proxyInterfaceMap.put( (callableStatementClass == null) ? (callableStatementClass = classForName("java.sql.CallableStatement")) : callableStatementClass,
                             new Class[] { (oracleCallableStatementClass == null) ? (oracleCallableStatementClass = classForName("oracle.jdbc.OracleCallableStatement")) : oracleCallableStatementClass });

    m_proxyInterfaceMap.put( (resultSetClass == null) ? (resultSetClass = classForName("java.sql.ResultSet")) : resultSetClass,
                             new Class[] { (oracleResultSetClass == null) ? (oracleResultSetClass = classForName("oracle.jdbc.OracleResultSet")) : oracleResultSetClass });
  }

  /**
   * The class of target decides, at generation time, which way generated methods fetch the
   * invocation target, and that choice is fixed in the generated class.
   */
  public SQLBCELProxyBuilder(Object target, SQLBCELProxy parent) {
    this.m_target = target;
    this.m_parent = parent;
  }

  /**
   * Emits a public constructor with parameters (Object, SQLBCELProxy) that passes both straight to
   * superClass's constructor of the same descriptor; superClass must declare that constructor for
   * the call to resolve.
   */
  public MethodGen buildConstructor(String className, Class superClass, ConstantPoolGen cp, InstructionFactory factory) {
    InstructionList il = new InstructionList();
    il.append( InstructionConstants.THIS );
    // Slot 0 holds this, so slots 1 and 2 are the two constructor parameters.
    il.append( new ALOAD(1) );
    il.append( new ALOAD(2) );
    il.append (
      new INVOKESPECIAL (
        cp.addMethodref (
          superClass.getName(),
          "<init>",
          "("
          + Type.getType((objectClass == null) ? (objectClass = classForName("java.lang.Object")) : objectClass).getSignature()
          + Type.getType((sqlBcelProxyClass == null) ? (sqlBcelProxyClass = classForName("com.dorbevel.sql.SQLBCELProxy")) : sqlBcelProxyClass).getSignature() + ")V"
        )
      )
    );
    il.append( InstructionConstants.RETURN );

    MethodGen mg = new MethodGen (
      Constants.ACC_PUBLIC,
      Type.VOID,
      new Type[] { Type.OBJECT, SQLBCELPROXY_TYPE },
      null,
      "<init>",
      className,
      il,
      cp
    );
    return mg;
  }

  /**
   * Generates a method that forwards the call to the target, wraps
   * returned SQL objects in proxies and passes SQLExceptions to
   * handleSQLException.
   */
  public MethodGen buildMethod(String className, Class intf, Method m, ConstantPoolGen cp, InstructionFactory factory) {
    InstructionList il;
    String sig;
    Type returnType;
    Type[] arguments;

    // The Type signature helpers run under the shared lock; only the instruction emission below
    // runs outside it.
    synchronized (bcelLockObject) {
      il = new InstructionList();
      sig = Type.getSignature(m);
      returnType = Type.getReturnType(sig);
      arguments = Type.getArgumentTypes(sig);
    }

    MethodGen mg = new MethodGen (
      Constants.ACC_PUBLIC,
      returnType,
      arguments,
      null,
      m.getName(),
      className,
      il,
      cp
    );

    // Ok loading the instance var
    InstructionHandle beginInstruction;
    InstructionHandle endInstruction;
    InstructionHandle handlerInstruction;
    // The protected range starts at the very first instruction, so fetching the target, the call
    // and the proxy wrapping all fall inside the SQLException handler.
    beginInstruction = il.append( InstructionConstants.THIS );
    boolean returnsSQLObject = shouldProxyMethodResults(m);

    // A second this stays below the call result so that, after the interface call, the stack holds
    // this and the result, ready for getProxyForReturnedObject.
    if ( returnsSQLObject )
      il.append( InstructionConstants.THIS );

    // For filter targets the virtual getInvocationTargetObject is called, so a subclass override
    // decides the object; for all other targets the m_target field is read directly.
    if (isFilterType(m_target.getClass()))
      il.append (
          factory.createInvoke (
              ((sqlBcelProxyClass == null) ? (sqlBcelProxyClass = classForName("com.dorbevel.sql.SQLBCELProxy")) : sqlBcelProxyClass).getName(),
              "getInvocationTargetObject",
              Type.OBJECT,
              Type.NO_ARGS,
              Constants.INVOKEVIRTUAL
          )
      );
    else
      il.append (
        factory.createGetField (
          ((sqlBcelProxyClass == null) ? (sqlBcelProxyClass = classForName("com.dorbevel.sql.SQLBCELProxy")) : sqlBcelProxyClass).getName(),
          "m_target",
          Type.OBJECT
        )
      );

    // Slot 0 is this; long and double take two slots, so for arguments (int, long, String) the
    // loads come from slots 1, 2 and 4.
    int localVarIndex = 1;

    // Push the required arguments to the stack
    for (int i = 0 ; i < arguments.length ; i++) {
      il.append (
        InstructionFactory.createLoad (
          arguments[i],
          localVarIndex
        )
      );
      localVarIndex += arguments[i].getSize();
    }

    // Until a proxy wrap is added, the interface call ends the protected range.
    endInstruction = il.append (
      factory.createInvoke (
        intf.getName(),
        m.getName(),
        Type.getReturnType(sig),
        Type.getArgumentTypes(sig),
        Constants.INVOKEINTERFACE
      )
    );

    if (returnsSQLObject) {
      // Do the proxy stuff
      il.append (
        factory.createInvoke (
          ((sqlBcelProxyClass == null) ? (sqlBcelProxyClass = classForName("com.dorbevel.sql.SQLBCELProxy")) : sqlBcelProxyClass).getName(),
          "getProxyForReturnedObject",
          SQLBCELPROXY_TYPE,
          new Type[] { Type.OBJECT },
          Constants.INVOKEVIRTUAL
        )
      );
      // Narrows the returned SQLBCELProxy to the declared return type, so the generated proxy
      // class must implement that type; the cast cannot fail on null, and the range now also
      // covers the wrap.
      endInstruction = il.append( new CHECKCAST( cp.addClass( (ObjectType) returnType ) ) );
    }

    // A handler is built only when a declared exception is SQLException or a subclass of it; the
    // loop stops at the first such type.
    boolean canThrowSQLExceptions = false;
    Class[] exceptions = m.getExceptionTypes();
    for ( int i = 0 ; i < exceptions.length && !canThrowSQLExceptions; i++ )
      canThrowSQLExceptions = ((sqlExceptionClass == null) ? (sqlExceptionClass = classForName("java.sql.SQLException")) : sqlExceptionClass).isAssignableFrom( exceptions[i] );
    // Its target is set at the end to the shared return instruction, so the normal path jumps over
    // the handler code.
    GOTO gotoHandler = new GOTO( null );

    if ( canThrowSQLExceptions )
    {
      il.append( gotoHandler );

      // The catch variable gets the next free local slot after the arguments.
      LocalVariableGen catchVariable = mg.addLocalVariable (
        "exception",
        SQLEXCEPTION_TYPE,
        null,
        null
      );
      int catchVariablePos = catchVariable.getIndex();
      // The handler entry stores the caught exception before passing it to handleSQLException.
      handlerInstruction = il.append( new ASTORE( catchVariablePos ) );
      il.append( InstructionConstants.THIS );
      il.append( new ALOAD( catchVariablePos ) );
      il.append (
        factory.createInvoke (
          ((sqlBcelProxyClass == null) ? (sqlBcelProxyClass = classForName("com.dorbevel.sql.SQLBCELProxy")) : sqlBcelProxyClass).getName(),
          "handleSQLException",
          Type.VOID,
          new Type[] { SQLEXCEPTION_TYPE },
          Constants.INVOKEVIRTUAL
        )
      );

      // After the void call the stack is empty, so a non-void method must rethrow rather than fall
      // into a typed return with no value; a void method falls through to the plain return.
      if (!returnType.equals(Type.VOID)) {
        il.append( new ALOAD( catchVariablePos ) );
        il.append( new ATHROW() );
      }

      // Binds the range from the first instruction to endInstruction, both inclusive, to the
      // handler for SQLException and its subclasses.
      mg.addExceptionHandler(
        beginInstruction,
        endInstruction,
        handlerInstruction,
        SQLEXCEPTION_TYPE
      );
    }

    // One return instruction serves the normal path through the goto and, in void methods, the
    // handler's fall-through.
    gotoHandler.setTarget (
      il.append (
        InstructionFactory.createReturn (
          returnType
        )
      )
    );

    return mg;
  }

  /**
   * For a registered superclass com.x.P and clazz a.b.C the name is com.x.P__a_b_C__SQLBCELProxy;
   * clazz must have a registered superclass, or getName is called on null.
   */
  protected String getProxyName(Class clazz) {
      return  getProxySuperClass(clazz).getName() + "__" + clazz.getName().replace(
                  '.', '_') + "__SQLBCELProxy";
  }

  /**
   * Needs a public (Object, SQLBCELProxy) constructor and passes null for both; any reflective
   * failure is reported as an InstantiationException carrying the original message.
   */
  public Object instantiate(Class clazz) throws InstantiationException {
    try {
      Constructor constructor = clazz.getConstructor(
        ((objectClass == null) ? (objectClass = classForName("java.lang.Object")) : objectClass),
        ((sqlBcelProxyClass == null) ? (sqlBcelProxyClass = classForName("com.dorbevel.sql.SQLBCELProxy")) : sqlBcelProxyClass)
      );
      return constructor.newInstance(new Object[] { null, null });
    } catch (Exception e) {
      throw new InstantiationException( e.toString() );
    }
  }

  /**
   * An exact hit wins; otherwise the most derived registered interface that sqlType implements is
   * used and its array is cached under sqlType, so a driver class implementing PreparedStatement
   * gets the PreparedStatement entry, not the Statement one. When nothing matches, null is
   * returned and nothing is cached.
   */
  public Class[] getProxyInterfaces(Class sqlType) {
    Class[] result = null;

    synchronized (m_proxyInterfaceMap) {
      result = (Class[]) m_proxyInterfaceMap.get(sqlType);
      if (result == null) {
        Class selectedInterface = getMostDervidedAssignableInterface(
          sqlType,
          m_proxyInterfaceMap.keySet()
        );

        if (selectedInterface != null) {
          result = (Class[]) m_proxyInterfaceMap.get(selectedInterface);
          m_proxyInterfaceMap.put(sqlType, result);
        }
      }
    }
    return result;
  }

  /**
   * Same lookup and caching as getProxyInterfaces, over a map that stays empty until
   * addProxySuperClass registers entries.
   */
  public Class getProxySuperClass(Class sqlType) {
      Class result = null;

      synchronized (m_proxySuperClassMap) {
          result = (Class) m_proxySuperClassMap.get(sqlType);
          if (result == null)  {
              Class selectedInterface = getMostDervidedAssignableInterface(sqlType,
                              m_proxySuperClassMap.keySet());

              if (selectedInterface != null) {
                  result = (Class) m_proxySuperClassMap.get(selectedInterface);
                  m_proxySuperClassMap.put(sqlType, result);
              }
          }
      }
      return result;
  }

  /**
   * Registration shares the lock that lookups and shouldProxyMethodResults take on this map.
   */
  protected static void addProxySuperClass(Class javaType, Class proxyType) {
    synchronized (m_proxySuperClassMap) {
      m_proxySuperClassMap.put(javaType, proxyType);
    }
  }

  /**
   * A result is wrapped only when its declared type implements an interface registered in the
   * superclass map, such as ResultSet once ResultSet has a proxy superclass.
   */
  protected boolean shouldProxyMethodResults(Method m) {
    Class returnType = m.getReturnType();
    if (returnType.equals( ((objectClass == null) ? (objectClass = classForName("java.lang.Object")) : objectClass) ) ) return false;
    synchronized (m_proxySuperClassMap) {
      return getMostDervidedAssignableInterface(returnType,
        m_proxySuperClassMap.keySet()) != null;
    }
  }

  protected static boolean isFilterType(Class type) {
    return ((filterConnectionClass == null) ? (filterConnectionClass = classForName("com.dorbevel.sql.FilterConnection")) : filterConnectionClass).isAssignableFrom( type )
       ||  ((filterStatementClass == null) ? (filterStatementClass = classForName("com.dorbevel.sql.FilterStatement")) : filterStatementClass).isAssignableFrom( type )
       ||  ((filterResultSetClass == null) ? (filterResultSetClass = classForName("com.dorbevel.sql.FilterResultSet")) : filterResultSetClass).isAssignableFrom( type );
  }

  /**
   * Keeps an interface only when it is a supertype of clazz and, for later ones, a subtype of the
   * current pick, so for a CallableStatement class the chain Statement, PreparedStatement,
   * CallableStatement ends at CallableStatement in any order; of two unrelated matches the first
   * one iterated stays.
   */
  private static Class getMostDervidedAssignableInterface(Class clazz, Set possibleInterfaces) {
    Class result = null;
    for (Iterator i = possibleInterfaces.iterator() ; i.hasNext() ; ) {
      Class current = (Class) i.next();
      if (current.isInterface()
        &&  current.isAssignableFrom(clazz)  &&  (result == null || result.isAssignableFrom(current))) {
        result = current;
      }
    }
    return result;
  }

  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError so that static and field
   * initializers can call it without a try block.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
