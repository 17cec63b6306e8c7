package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of a JVM.
 */
public class JVM extends J2EEManagedObject
{
  public JVM(Object server)
  {
    super(server, "j2eeType=JVM,name=single" + SERVER);
  }
}
