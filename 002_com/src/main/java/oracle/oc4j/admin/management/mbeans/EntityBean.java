/*
 * Exposes an entity bean home as an EntityBean management bean; its callback interface declares no
 * methods, so it shows none.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.EntityBeanCallBackIf;

/**
 * Management bean of a EntityBean.
 */
public class EntityBean extends EjbBase
{
  public EntityBean(Object home, String application, String module, String name)
  {
    super(home, EntityBeanCallBackIf.class, "EntityBean", application, module, name);
  }
}
