/*
 * Management bean for an application's web module, named by the module's path and its application
 * plus the inherited SERVER suffix.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.WebModuleCallBackIf;

/**
 * Management bean of a WebModule.
 */
public class WebModule extends J2EEManagedObject
{
  public WebModule(Object module, String application, String path)
  {
    super(module, WebModuleCallBackIf.class, "j2eeType=WebModule,name=" + path + ",J2EEApplication=" + application + SERVER);
  }
}
