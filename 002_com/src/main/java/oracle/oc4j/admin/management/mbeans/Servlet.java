/*
 * Management bean for one servlet, named by servlet, web module and application, so equal servlet
 * names in different modules stay distinct.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.ServletCallBackIf;

/**
 * Management bean of a Servlet.
 */
public class Servlet extends J2EEManagedObject
{
  public Servlet(Object servlet, String application, String module, String name)
  {
    super(servlet, ServletCallBackIf.class, "j2eeType=Servlet,name=" + name + ",WebModule=" + module + ",J2EEApplication=" + application + SERVER);
  }
}
