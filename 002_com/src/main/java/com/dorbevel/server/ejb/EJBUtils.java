/*
 * Static helpers for the bean containers and the generated bean and entity code. Random numbers
 * come from one shared SecureRandom. By-value copies write an object through EJBOutputStream and
 * read it back through EJBInputStream; immutable and non-serializable values are passed through
 * without copying. The ResultSet readers turn a column into a nullable wrapper, converting
 * whatever numeric or textual value the driver returns. The exception helpers wrap failures in the
 * RemoteException or EJBException type a remote or local client expects. The only state shared
 * between calls is the random generator.
 */
package com.dorbevel.server.ejb;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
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
  /**
   * One generator serves the whole server; both getters are static synchronized, so calls on it
   * take turns on the EJBUtils class lock.
   */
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
    // The test uses class equality, not instanceof, so a subclass of BigDecimal or BigInteger does
    // not match and is copied. Primitive types match because their values are never shared by
    // reference.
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
    // Any failure in copy becomes one OrionRemoteException that names the top-level class and
    // keeps the cause. That includes an unserializable object deeper in the graph, or a class that
    // cannot be loaded when reading back. A null object never gets here, because copy returns it
    // directly.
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
    // Same copy as cloneObject, but for local clients: a failure becomes an EJBException whose
    // message carries the cause's text instead of chaining it.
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
      // Closing before toByteArray flushes everything the object stream still buffers into bytes;
      // reading the array first could give a truncated form.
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
      // Class.getMethod finds only public methods, inherited ones included, with exactly these
      // parameter types.
      return type.getMethod(name, types);
    }
    catch (NoSuchMethodException e)
    {
      // Reported as an Error rather than a checked exception, so callers such as static field
      // initialisers need no try block; a missing method then fails at that point.
      throw new NoSuchMethodError(type.getName() + "." + name);
    }
  }

  /**
   * A key value read from the database as the key class: numbers and strings are converted.
   */
  public static Object convert(Object value, Class type)
  {
    // For a primitive type isInstance is always false, so an Integer asked for as int.class still
    // goes through the branches below.
    if (value == null || type.isInstance(value))
      return value;
    // Example: a BigDecimal 42 read for a Long key becomes Long 42, and a Double 3.7 for an
    // Integer key is truncated to 3 by intValue.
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
      // Goes through the text form, so a Double 0.1 becomes the BigDecimal 0.1 rather than its
      // exact binary value.
      if (type == java.math.BigDecimal.class)
        return new java.math.BigDecimal(number.toString());
    }
    // Numbers whose target type is not listed above also reach this test; for a String key any
    // value becomes its toString.
    if (type == String.class)
      return value.toString();
    // Other combinations come back unchanged, so the caller may receive a value that is not of
    // type.
    return value;
  }

  // ---------------------------------------------------------------- used by generated entity code

  private static Object column(ResultSet set, Object column) throws SQLException
  {
    // An Integer column is taken as a 1-based index; anything else must be a String label, or the
    // cast throws ClassCastException.
    Object value = column instanceof Integer ? set.getObject(((Integer)column).intValue()) : set.getObject((String)column);
    // wasNull refers to the column read last, which is why it is checked right after getObject and
    // before any other read.
    return set.wasNull() ? null : value;
  }

  private static Number number(ResultSet set, Object column) throws SQLException
  {
    Object value = column(set, column);
    // Values that are not Numbers, such as a numeric string, are parsed through BigDecimal. The
    // string "12" read by getInteger gives 12, while "abc" throws NumberFormatException.
    return value == null ? null : value instanceof Number ? (Number)value : new java.math.BigDecimal(value.toString());
  }

  /**
   * Narrowing follows Number's conversions: a stored 300 read by getByte gives 44, and 2.9 read by
   * getInteger gives 2.
   */
  public static Integer getInteger(ResultSet set, int column) throws SQLException { Number n = number(set, Integer.valueOf(column)); return n == null ? null : Integer.valueOf(n.intValue()); }
  public static Integer getInteger(ResultSet set, String column) throws SQLException { Number n = number(set, column); return n == null ? null : Integer.valueOf(n.intValue()); }
  public static Short getShort(ResultSet set, int column) throws SQLException { Number n = number(set, Integer.valueOf(column)); return n == null ? null : Short.valueOf(n.shortValue()); }
  public static Short getShort(ResultSet set, String column) throws SQLException { Number n = number(set, column); return n == null ? null : Short.valueOf(n.shortValue()); }
  public static Long getLong(ResultSet set, int column) throws SQLException { Number n = number(set, Integer.valueOf(column)); return n == null ? null : Long.valueOf(n.longValue()); }
  public static Long getLong(ResultSet set, String column) throws SQLException { Number n = number(set, column); return n == null ? null : Long.valueOf(n.longValue()); }
  public static Float getFloat(ResultSet set, int column) throws SQLException { Number n = number(set, Integer.valueOf(column)); return n == null ? null : Float.valueOf(n.floatValue()); }
  public static Float getFloat(ResultSet set, String column) throws SQLException { Number n = number(set, column); return n == null ? null : Float.valueOf(n.floatValue()); }
  public static Double getDouble(ResultSet set, int column) throws SQLException { Number n = number(set, Integer.valueOf(column)); return n == null ? null : Double.valueOf(n.doubleValue()); }
  public static Double getDouble(ResultSet set, String column) throws SQLException { Number n = number(set, column); return n == null ? null : Double.valueOf(n.doubleValue()); }
  public static Byte getByte(ResultSet set, int column) throws SQLException { Number n = number(set, Integer.valueOf(column)); return n == null ? null : Byte.valueOf(n.byteValue()); }
  public static Byte getByte(ResultSet set, String column) throws SQLException { Number n = number(set, column); return n == null ? null : Byte.valueOf(n.byteValue()); }

  /**
   * Booleans are kept as numbers (non-zero is true) or as booleans.
   */
  public static Boolean getBoolean(ResultSet set, int column) throws SQLException { return toBoolean(column(set, Integer.valueOf(column))); }
  public static Boolean getBoolean(ResultSet set, String column) throws SQLException { return toBoolean(column(set, column)); }

  private static Boolean toBoolean(Object value)
  {
    // A Number is true when its intValue is non-zero, so 2 gives true but 0.5 truncates to 0 and
    // gives false. Any other value is read as text and is true only for "true" in any case, so the
    // string "1" or "Y" gives false.
    return value == null ? null : value instanceof Boolean ? (Boolean)value : Boolean.valueOf(value instanceof Number ? ((Number)value).intValue() != 0 : "true".equalsIgnoreCase(value.toString()));
  }

  public static Character getCharacter(ResultSet set, int column) throws SQLException { return toCharacter(column(set, Integer.valueOf(column))); }
  public static Character getCharacter(ResultSet set, String column) throws SQLException { return toCharacter(column(set, column)); }

  private static Character toCharacter(Object value)
  {
    // Only the first character is kept, so "abc" gives 'a'; an empty string is treated like SQL
    // NULL.
    return value == null || value.toString().length() == 0 ? null : Character.valueOf(value.toString().charAt(0));
  }

  /**
   * The first character of the column, or 0 for NULL or an empty string.
   */
  public static char getChar(ResultSet set, int column) throws SQLException { Character c = getCharacter(set, column); return c == null ? 0 : c.charValue(); }
  public static char getChar(ResultSet set, String column) throws SQLException { Character c = getCharacter(set, column); return c == null ? 0 : c.charValue(); }

  /**
   * Clob positions start at 1, and the whole length is read in one call; a NULL column gives a
   * null Clob and so null.
   */
  public static String clobToString(ResultSet set, int column) throws SQLException { Clob clob = set.getClob(column); return clob == null ? null : clob.getSubString(1, (int)clob.length()); }
  public static String clobToString(ResultSet set, String column) throws SQLException { Clob clob = set.getClob(column); return clob == null ? null : clob.getSubString(1, (int)clob.length()); }
  public static char[] clobToCharArray(ResultSet set, int column) throws SQLException { String s = clobToString(set, column); return s == null ? null : s.toCharArray(); }
  public static char[] clobToCharArray(ResultSet set, String column) throws SQLException { String s = clobToString(set, column); return s == null ? null : s.toCharArray(); }
  public static byte[] blobToByteArray(ResultSet set, int column) throws SQLException { Blob blob = set.getBlob(column); return blob == null ? null : blob.getBytes(1, (int)blob.length()); }
  public static byte[] blobToByteArray(ResultSet set, String column) throws SQLException { Blob blob = set.getBlob(column); return blob == null ? null : blob.getBytes(1, (int)blob.length()); }

  /**
   * All bytes of a column's binary stream, null for NULL.
   */
  public static byte[] getContent(InputStream in) throws SQLException
  {
    // A null stream is how a NULL column arrives, so it maps to null rather than to an empty
    // array.
    if (in == null)
      return null;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // Reads until read returns -1 at end of stream; the 4096-byte buffer only limits each step,
      // not the size of the result.
      for (int n; (n = in.read(buffer)) > 0; )
        bytes.write(buffer, 0, n);
      // Closed here, so the caller hands the stream over and must not read it again.
      in.close();
      return bytes.toByteArray();
    }
    catch (IOException e)
    {
      throw new SQLException("Error reading column: " + e.getMessage());
    }
  }

  public static char[] getContent(Reader in) throws SQLException
  {
    if (in == null)
      return null;
    try
    {
      CharArrayWriter chars = new CharArrayWriter();
      char[] buffer = new char[4096];
      // The same loop as the byte version, collecting characters until the reader reports end of
      // stream.
      for (int n; (n = in.read(buffer)) > 0; )
        chars.write(buffer, 0, n);
      in.close();
      return chars.toCharArray();
    }
    catch (IOException e)
    {
      throw new SQLException("Error reading column: " + e.getMessage());
    }
  }

  /**
   * getPrimaryKey was called before ejbCreate returned the key.
   */
  public static void throwGetPrimaryKeyInEJBCreateException()
  {
    throw new IllegalStateException("The primary key is not known before ejbCreate has returned");
  }

  /**
   * A failure as a remote client receives it; logged tells whether it was logged already.
   */
  public static RemoteException getUserException(Throwable t, boolean logged)
  {
    // A RemoteException passes through unchanged; anything else is wrapped, with its toString as
    // the message and itself as the cause.
    return t instanceof RemoteException ? (RemoteException)t : new OrionRemoteException(t.toString(), t);
  }

  /**
   * A failure as a local client receives it; logged tells whether it was logged already.
   */
  public static EJBException getLocalUserException(Throwable t, boolean logged)
  {
    // An Error or another non-Exception throwable loses its cause, because EJBException chains
    // only an Exception; its toString still appears in the message.
    return t instanceof EJBException ? (EJBException)t : new EJBException(t.toString(), t instanceof Exception ? (Exception)t : null);
  }

  /**
   * Fails when value is an entity that has been removed.
   */
  public static void confirmAlive(Object value)
  {
    // releaseContext sets context to null, and that is what this test detects. Any other value,
    // including null or a non-entity, passes.
    if (value instanceof EntityEJBObject && ((EntityEJBObject)value).context == null)
      throw new IllegalStateException("The related entity has been removed");
  }

  public static String toString(Throwable t)
  {
    StringWriter text = new StringWriter();
    // printStackTrace into a StringWriter yields the full trace, chained causes included, as one
    // string.
    t.printStackTrace(new PrintWriter(text));
    return text.toString();
  }

  private static Object copy(Object object, AbstractEJBHome home) throws IOException, ClassNotFoundException
  {
    // Null, immutable and non-serializable objects come back as they are, so a non-serializable
    // argument is shared with the caller rather than copied.
    if (object == null || shouldNotCloneTypeAs(object.getClass()) || !(object instanceof Serializable))
      return object;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    EJBOutputStream out = new EJBOutputStream(bytes);
    out.writeObject(object);
    out.close();
    // Without a home, classes are resolved through the loader of the original object's class; that
    // loader is null for classes of the bootstrap loader.
    EJBInputStream in = home == null
      ? new EJBInputStream(new ByteArrayInputStream(bytes.toByteArray()), object.getClass().getClassLoader())
      : new EJBInputStream(new ByteArrayInputStream(bytes.toByteArray()), home);
    try
    {
      return in.readObject();
    }
    finally
    {
      // The finally block closes the input even when readObject fails.
      in.close();
    }
  }
}
