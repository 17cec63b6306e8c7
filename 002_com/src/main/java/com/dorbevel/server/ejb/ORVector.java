package com.dorbevel.server.ejb;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * A Vector field of a CMP entity kept in its own table: it holds the values of the generated
 * list it is made with and hands additions and removals on to that list, which writes them through.
 * addElement, addAll, remove by index and clear go through add and remove of one value.
 */
public class ORVector extends Vector implements ORList
{
  private final ORList list;

  public ORVector(ORList list)
  {
    super(list);
    this.list = list;
  }

  public synchronized boolean add(Object value)
  {
    list.add(value);
    return super.add(value);
  }

  public synchronized boolean remove(Object value)
  {
    return list.remove(value) && super.remove(value);
  }

  public synchronized void addElement(Object value)
  {
    add(value);
  }

  public synchronized boolean addAll(Collection values)
  {
    for (Iterator i = values.iterator(); i.hasNext(); )
      add(i.next());
    return !values.isEmpty();
  }

  public synchronized Object remove(int index)
  {
    Object value = get(index);
    remove(value);
    return value;
  }

  public synchronized void clear()
  {
    while (!isEmpty())
      remove(size() - 1);
  }
}
