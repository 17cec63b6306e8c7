package com.dorbevel.server.ejb;

import java.util.Vector;

/**
 * A Vector field of a CMP entity kept in its own table: it holds the values of the generated
 * list it is made with and hands additions and removals on to that list, which writes them through.
 */
public class ORVector extends Vector implements ORList
{
  private final ORList list;

  public ORVector(ORList list)
  {
    // The list's current values are copied once, here.
    super(list);
    this.list = list;
  }

  public synchronized boolean add(Object value)
  {
    // The list writes the value through first. This Vector adds it whatever the list returns.
    list.add(value);
    return super.add(value);
  }

  public synchronized boolean remove(Object value)
  {
    // The value is removed here only when the list removed it, which keeps the two in step.
    return list.remove(value) && super.remove(value);
  }
}
