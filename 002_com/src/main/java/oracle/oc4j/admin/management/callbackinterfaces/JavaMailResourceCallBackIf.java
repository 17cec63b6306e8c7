package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * Attributes of the JavaMailResource management bean.
 */
public interface JavaMailResourceCallBackIf
{
  /**
   * Exposed as the read-only attribute Location of the management bean.
   */
  String getLocation();
}
