package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of a J2EEApplication.
 */
public class J2EEApplication extends J2EEManagedObject
{
  public J2EEApplication(Object application, String name)
  {
    super(application, "j2eeType=J2EEApplication,name=" + quote(name) + SERVER);
  }
}
