package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of a StatefulSessionBean.
 */
public class StatefulSessionBean extends EjbBase
{
  public StatefulSessionBean(Object home, String application, String module, String name)
  {
    super(home, "StatefulSessionBean", application, module, name);
  }
}
