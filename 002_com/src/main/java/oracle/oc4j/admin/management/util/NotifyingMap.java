/*
 * HashMap that calls each listener's notifyAdd after a put, and notifyRemove after a removal
 * through remove or through the entry-set iterator. Listeners sit in a list guarded by the map's
 * monitor. Each notification walks a snapshot array, so a listener added during a callback only
 * hears about later changes. Callbacks run on the caller's thread after the map has already
 * changed.
 */
package oracle.oc4j.admin.management.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that tells its listeners about each added and removed entry, so management beans follow
 * the collections they describe.
 */
public class NotifyingMap extends HashMap
{
  private final List listeners = new ArrayList();

  public NotifyingMap()
  {
  }

  public NotifyingMap(Map map)
  {
    super(map);
  }

  public synchronized void addCollectionModificationListener(CollectionModificationListener listener)
  {
    listeners.add(listener);
  }

  /**
   * The copy is taken under the lock so the notification loops can run without holding it.
   */
  private CollectionModificationListener[] listeners()
  {
    synchronized (this)
    {
      return (CollectionModificationListener[]) listeners.toArray(new CollectionModificationListener[listeners.size()]);
    }
  }

  /**
   * notifyAdd fires also when the key was already present, with the new value; the replaced value
   * only goes back to the caller.
   */
  public Object put(Object key, Object value)
  {
    Object old = super.put(key, value);
    CollectionModificationListener[] l = listeners();
    for (int i = 0; i < l.length; i++) l[i].notifyAdd(new CollectionModificationEvent(this, key, value));
    return old;
  }

  public Object remove(Object key)
  {
    // Checked first because a null result from super.remove cannot tell a missing key from a key
    // mapped to null; only a present key fires notifyRemove.
    boolean present = containsKey(key);
    Object old = super.remove(key);
    if (present) removed(key, old);
    return old;
  }

  private void removed(Object key, Object value)
  {
    CollectionModificationListener[] l = listeners();
    for (int i = 0; i < l.length; i++) l[i].notifyRemove(new CollectionModificationEvent(this, key, value));
  }

  /** Its iterator's remove tells the listeners too. */
  public Set entrySet()
  {
    final Set entries = super.entrySet();
    return new AbstractSet()
    {
      public int size()
      {
        return entries.size();
      }

      public Iterator iterator()
      {
        final Iterator it = entries.iterator();
        return new Iterator()
        {
          private Map.Entry last;

          public boolean hasNext()
          {
            return it.hasNext();
          }

          public Object next()
          {
            return last = (Map.Entry) it.next();
          }

          public void remove()
          {
            // Key and value are read before it.remove() so the event still carries the entry that
            // was dropped.
            Object key = last.getKey(), value = last.getValue();
            it.remove();
            removed(key, value);
          }
        };
      }
    };
  }
}
