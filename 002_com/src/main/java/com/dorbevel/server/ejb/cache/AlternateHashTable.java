package com.dorbevel.server.ejb.cache;

import com.dorbevel.util.ExtendedComparator;

import java.util.ArrayList;
import java.util.List;

/**
 * The entity cache of one bean: a hash table whose keys are compared with the bean's comparator
 * (primary keys) and whose values are handed in and out as copies, so callers never share the
 * cached state.
 */
public abstract class AlternateHashTable
{
  /**
   * One entry of a bucket chain. storedAt is the time in milliseconds when the value was last
   * stored, and expiry is measured from it.
   */
  private static class Entry
  {
    final Object key;
    final int hash;
    Object value;
    long storedAt;
    Entry next;

    Entry(Object key, int hash, Object value, Entry next)
    {
      this.key = key;
      this.hash = hash;
      this.value = value;
      this.next = next;
      storedAt = System.currentTimeMillis();
    }
  }

  private final Entry[] buckets;
  private final ExtendedComparator comparator;
  private final CachePolicy policy;

  public AlternateHashTable(int buckets, ExtendedComparator comparator, CachePolicy policy)
  {
    // There is at least one bucket, so index never takes a remainder by zero. The table never
    // grows, so chains lengthen as entries are added.
    this.buckets = new Entry[Math.max(1, buckets)];
    this.comparator = comparator;
    this.policy = policy;
  }

  /**
   * A copy of value; with dest given the copy is made into dest.
   */
  protected abstract Object copy(Object value, Object dest);

  private int index(int hash)
  {
    // Clearing the sign bit keeps the index non-negative for negative hashes. For example, -7 with
    // 4 buckets gives 1, where -7 % 4 alone would give -3.
    return (hash & Integer.MAX_VALUE) % buckets.length;
  }

  /**
   * Stores a copy of value under key and returns the value it replaces.
   */
  public synchronized Object putClone(Object key, Object dest, Object value)
  {
    int hash = comparator.hashCode(key);
    for (Entry e = buckets[index(hash)]; e != null; e = e.next)
    {
      // The stored hash is compared first, so the comparator's equals runs only on likely matches.
      if (e.hash == hash && comparator.equals(e.key, key))
      {
        Object old = e.value;
        e.value = copy(value, dest);
        // Replacing a value restarts the entry's lifetime.
        e.storedAt = System.currentTimeMillis();
        return old;
      }
    }
    // A new entry goes to the head of its chain.
    buckets[index(hash)] = new Entry(key, hash, copy(value, dest), buckets[index(hash)]);
    return null;
  }

  /**
   * A copy of the value cached under key (made into dest when given), or null when none is
   * cached or it expired under ttl seconds; an expired entry is dropped when remove is set.
   */
  public synchronized Object getClone(Object key, Object dest, boolean remove)
  {
    // Integer.MAX_VALUE never expires under the default policy.
    return getClone(key, dest, remove, Integer.MAX_VALUE);
  }

  public synchronized Object getClone(Object key, Object dest, boolean remove, int ttl)
  {
    int hash = comparator.hashCode(key);
    for (Entry e = buckets[index(hash)]; e != null; e = e.next)
    {
      if (e.hash == hash && comparator.equals(e.key, key))
      {
        if (policy.isExpired(e.storedAt, ttl, System.currentTimeMillis()))
        {
          // remove takes this same monitor again, which Java's reentrant locks allow.
          if (remove)
            remove(key, false);
          return null;
        }
        return copy(e.value, dest);
      }
    }
    return null;
  }

  /**
   * Removes and returns the value cached under key; with copy set a copy is returned.
   */
  public synchronized Object remove(Object key, boolean copy)
  {
    int hash = comparator.hashCode(key);
    int index = index(hash);
    for (Entry e = buckets[index], previous = null; e != null; previous = e, e = e.next)
    {
      if (e.hash == hash && comparator.equals(e.key, key))
      {
        if (previous == null)
          buckets[index] = e.next;
        else
          previous.next = e.next;
        // Without copy, the caller gets the cached object itself rather than a copy.
        return copy ? copy(e.value, null) : e.value;
      }
    }
    return null;
  }

  /**
   * Drops the entries older than ttl seconds and returns how many were dropped.
   */
  public synchronized int removeExpired(int ttl)
  {
    long now = System.currentTimeMillis();
    int removed = 0;
    for (int i = 0; i < buckets.length; i++)
    {
      // previous advances only past kept entries, so a run of expired neighbours unlinks
      // correctly; e.next of an unlinked entry still leads on.
      for (Entry e = buckets[i], previous = null; e != null; e = e.next)
      {
        if (policy.isExpired(e.storedAt, ttl, now))
        {
          if (previous == null)
            buckets[i] = e.next;
          else
            previous.next = e.next;
          removed++;
        }
        else
          previous = e;
      }
    }
    return removed;
  }

  public synchronized void clear()
  {
    for (int i = 0; i < buckets.length; i++)
      buckets[i] = null;
  }
}
