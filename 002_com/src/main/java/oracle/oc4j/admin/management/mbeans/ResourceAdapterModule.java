/*
 * Management bean for an application's resource adapter module, which uses the module's path as
 * its name, followed by the application and the SERVER suffix.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.ResourceAdapterModuleCallBackIf;

/**
 * Management bean of a ResourceAdapterModule.
 */
public class ResourceAdapterModule extends J2EEManagedObject
{
  public ResourceAdapterModule(Object module, String application, String path)
  {
    super(module, ResourceAdapterModuleCallBackIf.class, "j2eeType=ResourceAdapterModule,name=" + path + ",J2EEApplication=" + application + SERVER);
  }
}
