package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of a J2EEWebSite.
 */
public class J2EEWebSite extends J2EEManagedObject
{
  public J2EEWebSite(Object site, String name)
  {
    super(site, "j2eeType=J2EEWebSite,name=" + quote(name) + SERVER);
  }
}
