package com.dorbevel.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set kept in insertion order in a list, for the small sets of fields a bean has.
 */
public class ArraySet extends AbstractSet
{
  private final List elements = new ArrayList();

  public boolean add(Object object)
  {
    // contains is a linear scan, so each add costs O(n), which suits only small sets.
    if (elements.contains(object)) return false;
    return elements.add(object);
  }

  public Iterator iterator()
  {
    return elements.iterator();
  }

  public int size()
  {
    return elements.size();
  }
}
