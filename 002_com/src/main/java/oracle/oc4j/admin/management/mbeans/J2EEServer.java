/*
 * Management bean for the server object, registered under a fixed standalone name that lacks the
 * SERVER suffix the other beans append.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.J2EEServerCallBackIf;

/**
 * Management bean of a J2EEServer.
 */
public class J2EEServer extends J2EEManagedObject
{
  public J2EEServer(Object server)
  {
    super(server, J2EEServerCallBackIf.class, "j2eeType=J2EEServer,name=standalone");
  }
}
