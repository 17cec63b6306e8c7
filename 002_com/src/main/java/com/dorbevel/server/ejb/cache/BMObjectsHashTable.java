package com.dorbevel.server.ejb.cache;

import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.util.ExtendedComparator;

/**
 * Entity cache of BMP entities: their state is copied through serialization.
 */
public class BMObjectsHashTable extends AlternateHashTable
{
  public BMObjectsHashTable(int buckets, ExtendedComparator comparator, CachePolicy policy)
  {
    super(buckets, comparator, policy);
  }

  /**
   * Every copy is a new object made by EJBUtils.cloneLocalObject, whatever dest holds.
   */
  protected Object copy(Object value, Object dest)
  {
    return EJBUtils.cloneLocalObject(value, null);
  }
}
