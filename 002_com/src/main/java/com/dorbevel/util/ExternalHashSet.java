/*
 * Keeps a set whose membership follows an ExternalComparator instead of the objects' own equals
 * and hashCode. Each object is wrapped in a Key, which forwards hashing and equality to the
 * comparator. The object is stored in a HashMap as the value under that key, so iteration yields
 * the original objects.
 */
package com.dorbevel.util;

import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A hash set whose hashing and equality come from an ExternalComparator.
 */
public class ExternalHashSet extends AbstractSet
{
  private final ExternalComparator comparator;
  private final Map map = new HashMap();

  public ExternalHashSet(ExternalComparator comparator)
  {
    this.comparator = comparator;
  }

  private final class Key
  {
    final Object object;

    Key(Object object)
    {
      this.object = object;
    }

    public int hashCode()
    {
      return comparator.hashCode(object);
    }

    public boolean equals(Object other)
    {
      return other instanceof Key && comparator.equals(object, ((Key)other).object);
    }
  }

  public boolean add(Object object)
  {
    Key key = new Key(object);
    // If an equal element is already present, it is kept and the new one is dropped.
    if (map.containsKey(key)) return false;
    map.put(key, object);
    return true;
  }

  public boolean contains(Object object)
  {
    return map.containsKey(new Key(object));
  }

  public boolean remove(Object object)
  {
    return map.remove(new Key(object)) != null;
  }

  public Iterator iterator()
  {
    return map.values().iterator();
  }

  public int size()
  {
    return map.size();
  }
}
