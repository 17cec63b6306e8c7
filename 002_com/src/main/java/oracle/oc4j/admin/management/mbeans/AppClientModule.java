/*
 * Exposes an application client module as j2eeType=AppClientModule with its path and application;
 * its callback interface declares no methods, so it has no attributes or operations.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.AppClientModuleCallBackIf;

/**
 * Management bean of a AppClientModule.
 */
public class AppClientModule extends J2EEManagedObject
{
  public AppClientModule(Object module, String application, String path)
  {
    super(module, AppClientModuleCallBackIf.class, "j2eeType=AppClientModule,name=" + path + ",J2EEApplication=" + application + SERVER);
  }
}
