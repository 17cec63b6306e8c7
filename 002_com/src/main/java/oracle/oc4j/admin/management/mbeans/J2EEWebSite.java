/*
 * Management bean for a web site, named from the given site name plus the inherited SERVER suffix,
 * and served through website callbacks.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.J2EEWebSiteCallBackIf;

/**
 * Management bean of a J2EEWebSite.
 */
public class J2EEWebSite extends J2EEManagedObject
{
  public J2EEWebSite(Object site, String name)
  {
    super(site, J2EEWebSiteCallBackIf.class, "j2eeType=J2EEWebSite,name=" + name + SERVER);
  }
}
