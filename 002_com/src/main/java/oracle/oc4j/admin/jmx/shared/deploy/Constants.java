/*
 * Builds the ObjectNames of the upload and deploy MBeans once, when the class is initialized.
 */
package oracle.oc4j.admin.jmx.shared.deploy;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Object names of the deployment MBeans.
 */
public class Constants
{
  public static final ObjectName UPLOADER_OBJECT_NAME = name("oc4j:j2eeType=Uploader,name=Uploader");
  public static final ObjectName DEPLOYER_OBJECT_NAME = name("oc4j:j2eeType=Deployer,name=Deployer");

  private static ObjectName name(String name)
  {
    try
    {
      return new ObjectName(name);
    }
    catch (MalformedObjectNameException e)
    {
      // A malformed name fails class initialization, since neither constant can exist without it.
      throw new ExceptionInInitializerError(e);
    }
  }
}
