/*
 * Management bean for a stateful session bean's home; EjbBase builds its name from the type
 * "StatefulSessionBean", the application, the module and the name.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.StatefulSessionBeanCallBackIf;

/**
 * Management bean of a StatefulSessionBean.
 */
public class StatefulSessionBean extends EjbBase
{
  public StatefulSessionBean(Object home, String application, String module, String name)
  {
    super(home, StatefulSessionBeanCallBackIf.class, "StatefulSessionBean", application, module, name);
  }
}
