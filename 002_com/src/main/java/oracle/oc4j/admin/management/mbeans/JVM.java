/*
 * Management bean for the server's JVM, always named "single" with the SERVER suffix, served
 * through JVM callbacks.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.JVMCallBackIf;

/**
 * Management bean of a JVM.
 */
public class JVM extends J2EEManagedObject
{
  public JVM(Object server)
  {
    super(server, JVMCallBackIf.class, "j2eeType=JVM,name=single" + SERVER);
  }
}
