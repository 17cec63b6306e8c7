package com.dorbevel.server.ejb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;

import javax.ejb.EJBException;

import com.dorbevel.server.rmi.OrionRemoteException;

/**
 * Helpers shared by the bean containers: random ids and checksums, and deep copies of values
 * handed between beans by value.
 */
public class EJBUtils
{
  private static final Random random = new SecureRandom();

  public static synchronized int getRandomInt()
  {
    return random.nextInt();
  }

  public static synchronized long getRandomLong()
  {
    return random.nextLong();
  }

  /**
   * Types whose values are immutable, so a copy by value may share them.
   */
  public static boolean shouldNotCloneTypeAs(Class type)
  {
    return type.isPrimitive() || type == String.class || type == Integer.class || type == Long.class
      || type == Short.class || type == Byte.class || type == Character.class || type == Boolean.class
      || type == Float.class || type == Double.class || type == java.math.BigDecimal.class
      || type == java.math.BigInteger.class;
  }

  /**
   * Deep copy through serialization in the home's streams, so EJB references and contexts are
   * swapped and resolved again.
   */
  public static Object cloneObject(Object object, AbstractEJBHome home) throws java.rmi.RemoteException
  {
    try
    {
      return copy(object, home);
    }
    catch (Exception e)
    {
      throw new OrionRemoteException("Error copying " + object.getClass().getName() + " by value", e);
    }
  }

  public static Object cloneLocalObject(Object object, AbstractEJBHome home)
  {
    try
    {
      return copy(object, home);
    }
    catch (Exception e)
    {
      throw new EJBException("Error copying " + object.getClass().getName() + " by value: " + e);
    }
  }

  /**
   * The serialized form of a field value that is stored in a binary column; the generated code
   * reads it back with EntityEJBObject.deSerialize.
   */
  public static byte[] serialize(Object value) throws java.sql.SQLException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      EJBOutputStream out = new EJBOutputStream(bytes);
      out.writeObject(value);
      out.close();
      return bytes.toByteArray();
    }
    catch (IOException e)
    {
      throw new java.sql.SQLException("Error serializing " + value.getClass().getName() + ": " + e);
    }
  }

  /**
   * The method name(types) of type, for the static fields of generated wrappers.
   */
  public static java.lang.reflect.Method getMethod(Class type, String name, Class[] types)
  {
    try
    {
      return type.getMethod(name, types);
    }
    catch (NoSuchMethodException e)
    {
      throw new NoSuchMethodError(type.getName() + "." + name);
    }
  }

  /**
   * A key value read from the database as the key class: numbers and strings are converted.
   */
  public static Object convert(Object value, Class type)
  {
    if (value == null || type.isInstance(value))
      return value;
    if (value instanceof Number)
    {
      Number number = (Number)value;
      if (type == Long.class || type == long.class)
        return Long.valueOf(number.longValue());
      if (type == Integer.class || type == int.class)
        return Integer.valueOf(number.intValue());
      if (type == Short.class || type == short.class)
        return Short.valueOf(number.shortValue());
      if (type == Double.class || type == double.class)
        return Double.valueOf(number.doubleValue());
      if (type == Float.class || type == float.class)
        return Float.valueOf(number.floatValue());
      if (type == java.math.BigDecimal.class)
        return new java.math.BigDecimal(number.toString());
    }
    if (type == String.class)
      return value.toString();
    return value;
  }

  private static Object copy(Object object, AbstractEJBHome home) throws IOException, ClassNotFoundException
  {
    if (object == null || shouldNotCloneTypeAs(object.getClass()) || !(object instanceof Serializable))
      return object;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    EJBOutputStream out = new EJBOutputStream(bytes);
    out.writeObject(object);
    out.close();
    EJBInputStream in = home == null
      ? new EJBInputStream(new ByteArrayInputStream(bytes.toByteArray()), object.getClass().getClassLoader())
      : new EJBInputStream(new ByteArrayInputStream(bytes.toByteArray()), home);
    try
    {
      return in.readObject();
    }
    finally
    {
      in.close();
    }
  }
}
