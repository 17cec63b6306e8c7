/*
 * Copies cached CMP state objects by reflection, walking the class and each superclass below
 * Object. Every non-static, non-final field is copied shallowly into dest, or into a fresh
 * instance when dest is null.
 */
package com.dorbevel.server.ejb.cache;

import com.dorbevel.util.ExtendedComparator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Entity cache of CMP entities: their state objects are copied field by field.
 */
public class CMObjectsHashTable extends AlternateHashTable
{
  public CMObjectsHashTable(int buckets, ExtendedComparator comparator, CachePolicy policy)
  {
    super(buckets, comparator, policy);
  }

  protected Object copy(Object value, Object dest)
  {
    if (value == null)
      return null;
    try
    {
      // With no dest, the class needs a no-argument constructor; without one, the failure comes
      // out as IllegalStateException.
      if (dest == null)
        dest = value.getClass().getDeclaredConstructor().newInstance();
      for (Class type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass())
      {
        Field[] fields = type.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
        {
          // Final fields are skipped, so a fresh copy keeps whatever its constructor gave them.
          if (Modifier.isStatic(fields[i].getModifiers()) || Modifier.isFinal(fields[i].getModifiers()))
            continue;
          fields[i].setAccessible(true);
          // Only the reference is copied, so objects held in fields are shared between the cache
          // and the caller.
          fields[i].set(dest, fields[i].get(value));
        }
      }
      return dest;
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot copy cached state of " + value.getClass().getName() + ": " + e);
    }
  }
}
