package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of a EntityBean.
 */
public class EntityBean extends EjbBase
{
  public EntityBean(Object home, String application, String module, String name)
  {
    super(home, "EntityBean", application, module, name);
  }
}
