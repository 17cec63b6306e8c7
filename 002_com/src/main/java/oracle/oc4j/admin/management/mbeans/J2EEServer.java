package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of a J2EEServer.
 */
public class J2EEServer extends J2EEManagedObject
{
  public J2EEServer(Object server)
  {
    super(server, "j2eeType=J2EEServer,name=standalone");
  }
}
