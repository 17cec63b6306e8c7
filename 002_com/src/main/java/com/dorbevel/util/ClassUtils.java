package com.dorbevel.util;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Class name forms and the Java source fragments that the EJB wrapper generator writes for a
 * type: its source name, default value, conversions and stream reads/writes.
 */
public class ClassUtils
{
  public static final Class[] CLASS_NOARGS = new Class[0];

  /**
   * These tables are parallel. PRIMITIVES[i], WRAPPERS[i] and CODES.charAt(i) describe the same
   * type, and STREAM_NAMES covers all but void. Reordering one breaks the others.
   */
  private static final Class[] PRIMITIVES = { Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE, Void.TYPE };
  private static final Class[] WRAPPERS = { Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Void.class };
  private static final String CODES = "ZBCSIJFDV";
  private static final String[] STREAM_NAMES = { "Boolean", "Byte", "Char", "Short", "Int", "Long", "Float", "Double" };

  private static int primitiveIndex(Class type)
  {
    // -1 for every non-primitive class, wrappers included.
    return Arrays.asList(PRIMITIVES).indexOf(type);
  }

  /**
   * Loads a class by name, also for primitive names ("int") and array codes ("[Ljava.lang.String;").
   */
  public static Class findClass(String name, ClassLoader loader) throws ClassNotFoundException
  {
    // Class.forName cannot load primitive names such as "int", so they are matched here. Other
    // classes are loaded without being initialized.
    for (int i = 0; i < PRIMITIVES.length; i++)
      if (PRIMITIVES[i].getName().equals(name)) return PRIMITIVES[i];
    return Class.forName(name, false, loader);
  }

  /**
   * "java.lang.String[]" becomes "[Ljava.lang.String;" and "int[][]" becomes "[[I"; other names
   * stay as they are.
   */
  public static String getCodedNotation(String sourceName)
  {
    String name = sourceName.trim();
    StringBuffer prefix = new StringBuffer();
    while (name.endsWith("[]"))
    {
      prefix.append('[');
      name = name.substring(0, name.length() - 2).trim();
    }
    if (prefix.length() == 0) return name;
    // Stops before void, which has no array type.
    for (int i = 0; i < PRIMITIVES.length - 1; i++)
      if (PRIMITIVES[i].getName().equals(name))
        return prefix.append(CODES.charAt(i)).toString();
    // The element name is used as given: "String[]" without a package gives "[LString;".
    return prefix.append('L').append(name).append(';').toString();
  }

  /**
   * The source name of a type with its array dimensions changed by dimensionDelta, e.g.
   * (String[][], -1) gives "java.lang.String[]". Nested classes use '.'.
   */
  public static String getSourceNotation(Class type, int dimensionDelta)
  {
    // Example: String[][] with delta -1 gives -1 + 2 = 1 dimension, "java.lang.String[]". A total
    // below 1 adds no brackets.
    int dimensions = dimensionDelta;
    while (type.isArray())
    {
      dimensions++;
      type = type.getComponentType();
    }
    // A nested class Outer$Inner is written Outer.Inner, as source needs.
    StringBuffer name = new StringBuffer(type.getName().replace('$', '.'));
    for (int i = 0; i < dimensions; i++)
      name.append("[]");
    return name.toString();
  }

  /**
   * The source literal of a type's default value: false, 0 of the type, or null.
   */
  public static String getDefaultValue(Class type)
  {
    if (!type.isPrimitive()) return "null";
    if (type == Boolean.TYPE) return "false";
    if (type == Long.TYPE) return "0L";
    if (type == Float.TYPE) return "0.0f";
    if (type == Double.TYPE) return "0.0";
    if (type == Integer.TYPE) return "0";
    // byte, short and char need a cast because a bare 0 is an int literal, e.g. "(short)0".
    return "(" + type.getName() + ")0";
  }

  /**
   * A source expression giving the value of the expression (of type from) as type to: boxing,
   * unboxing (numbers through Number) or a cast.
   */
  public static String getConvertSource(String expression, Class from, Class to)
  {
    if (from == to) return expression;
    if (to.isPrimitive())
    {
      if (from.isPrimitive())
        return "((" + to.getName() + ")" + expression + ")";
      // Boolean and Character are not Numbers, so they unbox through their own wrapper. Other
      // targets go through Number so any numeric wrapper converts, e.g.
      // "((java.lang.Number)x).longValue()".
      String holder = to == Boolean.TYPE || to == Character.TYPE ? WRAPPERS[primitiveIndex(to)].getName() : "java.lang.Number";
      return "((" + holder + ")" + expression + ")." + to.getName() + "Value()";
    }
    if (from.isPrimitive())
    {
      // For a wrapper target the value is first cast to its primitive, e.g. int to Long gives
      // "java.lang.Long.valueOf((long)x)". Other targets such as Object get from's own wrapper.
      int i = Arrays.asList(WRAPPERS).indexOf(to);
      if (i >= 0)
        return to.getName() + ".valueOf((" + PRIMITIVES[i].getName() + ")" + expression + ")";
      return WRAPPERS[primitiveIndex(from)].getName() + ".valueOf(" + expression + ")";
    }
    return "((" + getSourceNotation(to, 0) + ")" + expression + ")";
  }

  /**
   * The statement (without ';') that writes the named field to an ObjectOutputStream.
   */
  public static String getWriteStream(String field, Class type, String stream)
  {
    int i = primitiveIndex(type);
    // Index 8 (void) and every reference type fall back to writeObject.
    return stream + ".write" + (i >= 0 && i < STREAM_NAMES.length ? STREAM_NAMES[i] : "Object") + "(" + field + ")";
  }

  /**
   * The statement (without ';') that reads the named field back from an ObjectInputStream.
   */
  public static String getReadStream(String field, Class type, String stream)
  {
    int i = primitiveIndex(type);
    if (i >= 0 && i < STREAM_NAMES.length)
      return field + " = " + stream + ".read" + STREAM_NAMES[i] + "()";
    // readObject returns Object, so the cast to the field's type is needed.
    return field + " = (" + getSourceNotation(type, 0) + ")" + stream + ".readObject()";
  }

  public static boolean signatureEquals(Method first, Method second)
  {
    // Return type and declaring class are not compared.
    return first.getName().equals(second.getName()) && Arrays.equals(first.getParameterTypes(), second.getParameterTypes());
  }

  /**
   * Equal classes, or a primitive type and its wrapper in either order.
   */
  public static boolean equalsIgnorePrimitive(Class first, Class second)
  {
    if (first == second) return true;
    int i = primitiveIndex(first), j = primitiveIndex(second);
    return (i >= 0 && WRAPPERS[i] == second) || (j >= 0 && WRAPPERS[j] == first);
  }

  /**
   * Re-indents generated source by its brace depth, two spaces a level.
   */
  public static ByteString indent(ByteString source)
  {
    ByteString result = new ByteString(source.length + source.length / 4 + 16);
    // split drops trailing empty lines, and every kept line gets its own "\n".
    String[] lines = source.toString().split("\n");
    int depth = 0;
    for (int i = 0; i < lines.length; i++)
    {
      String line = lines[i].trim();
      // A line starting with '}' goes one level out, in line with the line that opened the block.
      int level = line.startsWith("}") ? depth - 1 : depth;
      for (int k = 0; k < level; k++)
        result.append("  ");
      result.append(line).append("\n");
      // Braces inside string literals and comments are counted too.
      for (int k = 0; k < line.length(); k++)
      {
        char c = line.charAt(k);
        if (c == '{') depth++;
        else if (c == '}') depth--;
      }
      // Surplus closing braces would otherwise push a negative depth onto later lines.
      if (depth < 0) depth = 0;
    }
    return result;
  }
}
