// Stands in for the byte-order helper of the GlassFish CORBA ORB (com.sun.corba.ee.internal.util.Utility).
package com.sun.corba.ee.internal.util;

/**
 * Writes numbers into byte arrays, most significant byte first.
 */
public class Utility
{
  public static void intToBytes(int value, byte[] bytes, int offset)
  {
    for (int i = 3; i >= 0; i--, value >>>= 8)
      bytes[offset + i] = (byte)value;
  }

  public static void longToBytes(long value, byte[] bytes, int offset)
  {
    for (int i = 7; i >= 0; i--, value >>>= 8)
      bytes[offset + i] = (byte)value;
  }
}
