package com.dorbevel.naming;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

/**
 * Enumerates a map of names. With bind set, each value is an Object[] { class name, object } and
 * the enumeration yields Bindings; otherwise each value is a class name and it yields
 * NameClassPairs.
 */
public class MapNamingEnumeration implements NamingEnumeration
{
  private final Iterator iterator;
  private final boolean bind;

  public MapNamingEnumeration(Map map, boolean bind)
  {
    this.iterator = map.entrySet().iterator();
    this.bind = bind;
  }

  public boolean hasMore()
  {
    return iterator.hasNext();
  }

  public boolean hasMoreElements()
  {
    return iterator.hasNext();
  }

  public Object next()
  {
    // With bind, each value must be an Object[]; without it, a String class name, or the casts
    // fail.
    Map.Entry entry = (Map.Entry) iterator.next();
    if (!bind)
      return new NameClassPair((String) entry.getKey(), (String) entry.getValue());
    Object[] value = (Object[]) entry.getValue();
    // value[0] is the class name and value[1] the bound object.
    return new Binding((String) entry.getKey(), (String) value[0], value[1]);
  }

  public Object nextElement()
  {
    // An exhausted enumeration throws NoSuchElementException here.
    if (!iterator.hasNext())
      throw new NoSuchElementException();
    return next();
  }

  /**
   * Nothing to release; the enumeration only walks an iterator over the map.
   */
  public void close()
  {
  }
}
