/*
 * Exposes an application whose start, stop and startRecursive operations and startTime and state
 * attributes are called on the given object.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.J2EEApplicationCallBackIf;

/**
 * Management bean of a J2EEApplication.
 */
public class J2EEApplication extends J2EEManagedObject
{
  public J2EEApplication(Object application, String name)
  {
    super(application, J2EEApplicationCallBackIf.class, "j2eeType=J2EEApplication,name=" + name + SERVER);
  }
}
