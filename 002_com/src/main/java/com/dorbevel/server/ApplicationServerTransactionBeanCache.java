package com.dorbevel.server;

import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.ejb.EntityContextID;
import com.dorbevel.server.ejb.EntityEJBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The entity beans enlisted in one transaction, by entity: an entity can have a remote and a
 * local EJB object, which share the entity context.
 */
public class ApplicationServerTransactionBeanCache
{
  /**
   * Every registered EJB object in order; may hold both copies of one entity.
   */
  private final List beans = new ArrayList();
  /** EntityContextID to the List of EJB objects of that entity */
  private final Map copies = new HashMap();

  /**
   * @return false if the bean was registered already and checkForDup is set
   */
  public synchronized boolean registerBean(EntityEJBObject bean, EntityContextID id, boolean checkForDup)
  {
    // Objects are compared by identity, so two equal but distinct objects are both registered.
    List list = (List) copies.get(id);
    if (list == null) copies.put(id, list = new ArrayList());
    if (checkForDup && indexOf(list, bean) >= 0) return false;
    // A copy without a context takes the first non-null context of the entity's other copies, so
    // both share it.
    for (int i = 0; bean.context == null && i < list.size(); i++) bean.context = ((EntityEJBObject) list.get(i)).context;
    list.add(bean);
    beans.add(bean);
    return true;
  }

  private static int indexOf(List list, Object o)
  {
    for (int i = 0; i < list.size(); i++) if (list.get(i) == o) return i;
    return -1;
  }

  /**
   * @param toEnd whether only the beans whose transaction end is not to be skipped are wanted
   */
  public synchronized List getAllbeans(boolean toEnd)
  {
    List result = new ArrayList(beans.size());
    for (Iterator i = beans.iterator(); i.hasNext();)
    {
      EntityEJBObject bean = (EntityEJBObject) i.next();
      if (!toEnd || !bean.skipEndTxn) result.add(bean);
    }
    return result;
  }

  /** The remote or local EJB object of the entity, or the other one if only that is enlisted. */
  public synchronized EntityEJBObject getEntityObject_AnyCopy(EntityContextID id, boolean remote)
  {
    List list = (List) copies.get(id);
    if (list == null || list.isEmpty()) return null;
    for (int i = 0; i < list.size(); i++)
      if (((EntityEJBObject) list.get(i)).isRemote == remote) return (EntityEJBObject) list.get(i);
    // Falls back to the first enlisted copy when none matches the wanted kind.
    return (EntityEJBObject) list.get(0);
  }

  public synchronized DorbevelEntityContext getEntityContext(EntityContextID id)
  {
    EntityEJBObject bean = getEntityObject_AnyCopy(id, true);
    return bean == null ? null : bean.context;
  }

  /**
   * Removes the first list holding the bean; an entity's list that becomes empty is dropped.
   */
  public synchronized void removeInstance(EntityEJBObject bean)
  {
    int index = indexOf(beans, bean);
    if (index >= 0) beans.remove(index);
    for (Iterator i = copies.values().iterator(); i.hasNext();)
    {
      List list = (List) i.next();
      index = indexOf(list, bean);
      if (index < 0) continue;
      list.remove(index);
      if (list.isEmpty()) i.remove();
      // A bean sits in at most one entity's list, so the search stops there.
      return;
    }
  }

  public synchronized void removeAllInstances(EntityContextID id)
  {
    List list = (List) copies.remove(id);
    if (list != null)
      for (int i = 0; i < list.size(); i++)
      {
        int index = indexOf(beans, list.get(i));
        if (index >= 0) beans.remove(index);
      }
  }

  public synchronized void clear()
  {
    beans.clear();
    copies.clear();
  }
}
