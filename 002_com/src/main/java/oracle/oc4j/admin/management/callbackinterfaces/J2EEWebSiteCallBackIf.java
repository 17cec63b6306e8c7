package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * Operations and attributes of the J2EEWebSite management bean.
 */
public interface J2EEWebSiteCallBackIf
{
  void start();

  void stop();

  void startRecursive();

  /**
   * Exposed as attribute "startTime"; the text after get is used verbatim, so keep it lower-case.
   */
  long getstartTime();

  int getstate();
}
