package oracle.oc4j.admin.management.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

  private CollectionModificationListener[] listeners()
  {
    synchronized (this)
    {
      return (CollectionModificationListener[]) listeners.toArray(new CollectionModificationListener[listeners.size()]);
    }
  }

  public Object put(Object key, Object value)
  {
    Object old = super.put(key, value);
    CollectionModificationListener[] l = listeners();
    for (int i = 0; i < l.length; i++) l[i].notifyAdd(new CollectionModificationEvent(this, key, value));
    return old;
  }

  public Object remove(Object key)
  {
    boolean present = containsKey(key);
    Object old = super.remove(key);
    if (present)
    {
      CollectionModificationListener[] l = listeners();
      for (int i = 0; i < l.length; i++) l[i].notifyRemove(new CollectionModificationEvent(this, key, old));
    }
    return old;
  }
}
