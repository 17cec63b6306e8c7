package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

/**
 * A field: name, type descriptor (e.g. "Ljava/lang/String;") and access flags.
 */
public class FieldData
{
  public ByteString name;
  public ByteString descriptor;
  /**
   * Access flags as in a class file, e.g. 0x0009 for public static.
   */
  public int accessFlags;

  public FieldData(ByteString name, ByteString descriptor, int accessFlags)
  {
    this.name = name;
    this.descriptor = descriptor;
    this.accessFlags = accessFlags;
  }
}
