/*
 * Event carrying the key and value of one map entry. Its source is the map that changed, and the
 * same class serves both additions and removals.
 */
package oracle.oc4j.admin.management.util;

import java.util.EventObject;

/**
 * An entry added to or removed from a NotifyingMap.
 */
public class CollectionModificationEvent extends EventObject
{
  private final Object key;
  private final Object value;

  public CollectionModificationEvent(Object source, Object key, Object value)
  {
    super(source);
    this.key = key;
    this.value = value;
  }

  public Object getKey()
  {
    return key;
  }

  public Object getValue()
  {
    return value;
  }
}
