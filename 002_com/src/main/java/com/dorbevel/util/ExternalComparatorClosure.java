/*
 * Takes hashing and equality from the objects themselves: null hashes to 0 and equals only null.
 */
package com.dorbevel.util;

/**
 * The objects' own hashCode and equals.
 */
public class ExternalComparatorClosure implements ExternalComparator
{
  public int hashCode(Object object)
  {
    return object == null ? 0 : object.hashCode();
  }

  public boolean equals(Object first, Object second)
  {
    return first == null ? second == null : first.equals(second);
  }
}
