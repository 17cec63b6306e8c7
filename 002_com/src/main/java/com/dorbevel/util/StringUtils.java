/*
 * Thin string helpers: replacements that delegate to String.replace, and conversion of a list into
 * ByteStrings.
 */
package com.dorbevel.util;

import java.util.List;

public class StringUtils
{
  public static String replace(String source, char from, String to)
  {
    return source.replace(String.valueOf(from), to);
  }

  public static String replace(String source, String from, String to)
  {
    return source.replace(from, to);
  }

  public static ByteString[] toByteString(List strings)
  {
    ByteString[] result = new ByteString[strings.size()];
    // Each element goes through toString, so the list may hold any object type.
    for (int i = 0; i < result.length; i++)
      result[i] = new ByteString(strings.get(i).toString());
    return result;
  }
}
