package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of a JavaMailResource.
 */
public class JavaMailResource extends J2EEManagedObject
{
  public JavaMailResource(Object resource, String name, String application)
  {
    super(resource, "j2eeType=JavaMailResource,name=" + quote(name) + ",J2EEApplication=" + quote(application) + SERVER);
  }
}
