package com.dorbevel.util;

public class ArrayUtils
{
  /**
   * True when the two ranges have the same length and the same bytes.
   */
  public static boolean compare(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength)
  {
    // A bad range gives false instead of an exception, but null arrays still throw. Two empty
    // ranges compare equal.
    if (aLength != bLength || aOffset < 0 || bOffset < 0 || aOffset + aLength > a.length || bOffset + bLength > b.length)
      return false;
    for (int i = 0; i < aLength; i++)
      if (a[aOffset + i] != b[bOffset + i]) return false;
    return true;
  }
}
