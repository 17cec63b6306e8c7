/*
 * Management bean for an application's JavaMail resource, whose name joins the resource name, the
 * owning application and the inherited SERVER suffix.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.JavaMailResourceCallBackIf;

/**
 * Management bean of a JavaMailResource.
 */
public class JavaMailResource extends J2EEManagedObject
{
  public JavaMailResource(Object resource, String name, String application)
  {
    super(resource, JavaMailResourceCallBackIf.class, "j2eeType=JavaMailResource,name=" + name + ",J2EEApplication=" + application + SERVER);
  }
}
