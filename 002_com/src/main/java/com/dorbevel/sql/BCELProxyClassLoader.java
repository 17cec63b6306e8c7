package com.dorbevel.sql;

/**
 * Defines the generated proxy classes, seeing the classes of its parent.
 */
public class BCELProxyClassLoader extends ClassLoader
{
  public BCELProxyClassLoader(ClassLoader parent)
  {
    super(parent);
  }

  Class defineProxyClass(String name, byte[] data)
  {
    return defineClass(name, data, 0, data.length);
  }
}
