/*
 * Serves as the cache key for a proxy class: it identifies a proxy by its ordered interface array
 * and class loader, and also carries the constructor built for that combination, which equals and
 * hashCode ignore.
 */
package com.dorbevel.reflect;

import java.lang.reflect.Constructor;

public class InterfaceType
{
  public Class[] interfaces;
  public ClassLoader classLoader;
  public Constructor proxyConstructor;

  public boolean equals (Object other)
  {
    if (!(other instanceof InterfaceType)) return false;
    InterfaceType otherType = (InterfaceType)other;
    if (interfaces.length != otherType.interfaces.length) return false;
    for (int index = 0; index < interfaces.length; index++) {
      if (interfaces[index] != otherType.interfaces[index]) return false;
    }
    return (otherType.classLoader == classLoader);
  }

  public int hashCode ()
  {
    int hash = 0;
    for (int index = 0; index < interfaces.length; index++) {
      // Shift-and-add keeps order significant: {A,B} hashes to 2*hash(A)+hash(B), while {B,A}
      // gives 2*hash(B)+hash(A); the loader is not mixed in.
      hash = (hash << 1) + interfaces[index].hashCode();
    }
    return hash;
  }
}
