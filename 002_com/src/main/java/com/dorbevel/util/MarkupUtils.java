/*
 * Escapes the four HTML special characters in a string.
 */
package com.dorbevel.util;

public class MarkupUtils
{
  /**
   * Escapes text for an HTML page: &amp;, &lt;, &gt; and &quot;.
   */
  public static String encode(String text)
  {
    // null gives "", so callers can embed the result directly.
    if (text == null) return "";
    StringBuffer out = new StringBuffer(text.length() + 16);
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      // For example, "a<b & c" becomes "a&lt;b &amp; c".
      switch (c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
