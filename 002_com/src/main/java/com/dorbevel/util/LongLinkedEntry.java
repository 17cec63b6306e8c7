package com.dorbevel.util;

/**
 * A chained bucket entry of LongHashMap, keyed by a primitive long.
 */
public class LongLinkedEntry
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

  public Object getValue()
  {
    return value;
  }
}
