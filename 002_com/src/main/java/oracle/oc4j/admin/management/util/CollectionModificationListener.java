package oracle.oc4j.admin.management.util;

/**
 * Told by a NotifyingMap about added and removed entries.
 */
public interface CollectionModificationListener
{
  /**
   * Called after the map has changed, on the thread that changed it.
   */
  void notifyAdd(CollectionModificationEvent event);

  void notifyRemove(CollectionModificationEvent event);
}
