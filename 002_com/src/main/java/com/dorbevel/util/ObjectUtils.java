package com.dorbevel.util;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Conversions between config values and objects. Also called from generated EJB wrapper source
 * (toDate, toInternetAddress, toBigInteger).
 */
public class ObjectUtils
{
  public static Integer getInteger(int value)
  {
    return Integer.valueOf(value);
  }

  /**
   * A Number gives its value, a String is parsed; null or an unparsable value gives the default.
   */
  public static int getInt(Object value, int defaultValue)
  {
    // A Number is narrowed by intValue: 3.9 gives 3, and a long outside int range wraps.
    if (value instanceof Number)
      return ((Number)value).intValue();
    if (value != null)
    {
      try
      {
        // The text is trimmed, so " 42 " parses. Anything unparsable falls through to the default.
        return Integer.parseInt(value.toString().trim());
      }
      catch (NumberFormatException e)
      {
      }
    }
    return defaultValue;
  }

  public static long getLong(Object value, long defaultValue)
  {
    if (value instanceof Number)
      return ((Number)value).longValue();
    if (value != null)
    {
      try
      {
        return Long.parseLong(value.toString().trim());
      }
      catch (NumberFormatException e)
      {
      }
    }
    return defaultValue;
  }

  /**
   * null is false; a Boolean gives its value; anything else counts when its text is "true".
   */
  public static boolean toBoolean(Object value)
  {
    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue();
    // " TRUE " counts as true, but "yes" and "1" do not.
    return value != null && value.toString().trim().equalsIgnoreCase("true");
  }

  public static byte toByte(char c)
  {
    // Only the low 8 bits are kept; for example, char 233 becomes -23.
    return (byte)c;
  }

  public static Set getEmptySet()
  {
    // This is the shared immutable empty set, so callers must not add to it.
    return Collections.EMPTY_SET;
  }

  /**
   * The value a method of the given return type yields when no call was made: null, false or 0.
   */
  public static Object getDefaultValue(Class type)
  {
    // Reference types and void both give null.
    if (!type.isPrimitive() || type == Void.TYPE) return null;
    if (type == Boolean.TYPE) return Boolean.FALSE;
    if (type == Character.TYPE) return Character.valueOf((char)0);
    if (type == Byte.TYPE) return Byte.valueOf((byte)0);
    if (type == Short.TYPE) return Short.valueOf((short)0);
    if (type == Integer.TYPE) return getInteger(0);
    if (type == Long.TYPE) return Long.valueOf(0);
    if (type == Float.TYPE) return Float.valueOf(0);
    return Double.valueOf(0);
  }

  /**
   * "en_US" or "en-US" style names; up to language, country and variant.
   */
  public static Locale toLocale(String name)
  {
    // Either separator splits the name. Empty parts collapse, so "en__POSIX" gives country POSIX,
    // not a variant. Tokens past the third are ignored.
    StringTokenizer tokens = new StringTokenizer(name, "_-");
    String language = tokens.hasMoreTokens() ? tokens.nextToken() : "";
    String country = tokens.hasMoreTokens() ? tokens.nextToken() : "";
    String variant = tokens.hasMoreTokens() ? tokens.nextToken() : "";
    return new Locale(language, country, variant);
  }

  public static Date toDate(Date timestamp)
  {
    // Copies the value so the caller's object and the result share no state; a subclass such as
    // Timestamp comes back as a plain Date.
    return timestamp == null ? null : new Date(timestamp.getTime());
  }

  public static javax.mail.internet.InternetAddress toInternetAddress(String address)
  {
    if (address == null) return null;
    try
    {
      return new javax.mail.internet.InternetAddress(address);
    }
    catch (javax.mail.internet.AddressException e)
    {
      // Rethrown unchecked, so callers need not declare AddressException.
      throw new IllegalArgumentException("Invalid address '" + address + "': " + e.getMessage());
    }
  }

  public static BigInteger toBigInteger(String value)
  {
    // The text is trimmed before parsing; non-numeric text throws NumberFormatException.
    return value == null ? null : new BigInteger(value.trim());
  }

  /**
   * Sets a bean property from its text form through its setter. The text is converted to the
   * setter's parameter type (String, primitives and their wrappers). With ignoreCase the property
   * name is matched regardless of case; with ignoreMissing an absent or unconvertible property is
   * skipped instead of reported.
   */
  public static void setProperty(Object bean, String name, String value, boolean ignoreCase, boolean ignoreMissing)
    throws IntrospectionException, InvocationTargetException, IllegalAccessException
  {
    // Inherited properties are included; properties without a setter are passed over.
    PropertyDescriptor[] properties = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
    for (int i = 0; i < properties.length; i++)
    {
      Method setter = properties[i].getWriteMethod();
      String propertyName = properties[i].getName();
      // The first match in descriptor order wins. With ignoreCase, names that differ only in case
      // are not told apart.
      if (setter == null || !(ignoreCase ? propertyName.equalsIgnoreCase(name) : propertyName.equals(name)))
        continue;
      Object converted = convert(value, setter.getParameterTypes()[0]);
      // A null from convert for non-null text means the text was unconvertible. The next match is
      // tried, and failing that the property is reported or skipped as missing.
      if (converted == null && value != null)
        continue;
      // A null value reaches the setter as null, which invoke rejects for a primitive parameter.
      setter.invoke(bean, new Object[] { converted });
      return;
    }
    if (!ignoreMissing)
      throw new IntrospectionException("No settable property '" + name + "' in " + bean.getClass().getName());
  }

  private static Object convert(String value, Class type)
  {
    // Setters taking Object receive the text itself.
    if (value == null || type == String.class || type == Object.class) return value;
    try
    {
      if (type == Integer.TYPE || type == Integer.class) return Integer.valueOf(value.trim());
      if (type == Long.TYPE || type == Long.class) return Long.valueOf(value.trim());
      // Any text other than "true" in any case gives false, never null.
      if (type == Boolean.TYPE || type == Boolean.class) return Boolean.valueOf(value.trim());
      if (type == Short.TYPE || type == Short.class) return Short.valueOf(value.trim());
      if (type == Byte.TYPE || type == Byte.class) return Byte.valueOf(value.trim());
      if (type == Double.TYPE || type == Double.class) return Double.valueOf(value.trim());
      if (type == Float.TYPE || type == Float.class) return Float.valueOf(value.trim());
      // A character needs exactly one char of untrimmed text. Longer text and types not listed
      // give null.
      if ((type == Character.TYPE || type == Character.class) && value.length() == 1) return Character.valueOf(value.charAt(0));
    }
    catch (NumberFormatException e)
    {
    }
    return null;
  }
}
