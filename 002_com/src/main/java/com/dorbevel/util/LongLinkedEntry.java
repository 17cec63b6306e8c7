package com.dorbevel.util;

import java.util.Map;

/**
 * A chained bucket entry of LongHashMap, keyed by a primitive long; as a Map.Entry its key is a Long.
 */
public class LongLinkedEntry
  implements Map.Entry
{
  public long key;
  public Object value;
  public LongLinkedEntry next;

  public LongLinkedEntry(long key, Object value, LongLinkedEntry next)
  {
    this.key = key;
    this.value = value;
    this.next = next;
  }

  /**
   * Boxes the primitive key on each call, so two calls may give distinct Long objects that are
   * equal.
   */
  public Object getKey()
  {
    return Long.valueOf(key);
  }

  public Object getValue()
  {
    return value;
  }

  public Object setValue(Object value)
  {
    Object old = this.value;
    this.value = value;
    return old;
  }
}
