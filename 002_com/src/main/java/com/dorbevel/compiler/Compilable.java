package com.dorbevel.compiler;

import com.dorbevel.util.ByteString;

/**
 * Generated Java source of one top-level class and the class's fully qualified name.
 */
public interface Compilable
{
  String getName();

  /**
   * These bytes are written unchanged to the .java file.
   */
  ByteString getSource();
}
