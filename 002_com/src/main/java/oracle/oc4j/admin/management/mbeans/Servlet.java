package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of a Servlet.
 */
public class Servlet extends J2EEManagedObject
{
  public Servlet(Object servlet, String application, String module, String name)
  {
    super(servlet, "j2eeType=Servlet,name=" + quote(name) + ",WebModule=" + quote(module) + ",J2EEApplication=" + quote(application) + SERVER);
  }
}
