/*
 * Gives the 64-character standard Base64 alphabet, as a copied table or one character at a time.
 */
package com.dorbevel.util;

public class Base64Utils
{
  private static final char[] CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  public static char[] getCharTable()
  {
    return (char[])CHARS.clone();
  }

  public static char getCharacter(int value)
  {
    // Masking keeps the low six bits, so any int picks a valid entry: 65 gives index 1.
    return CHARS[value & 63];
  }
}
