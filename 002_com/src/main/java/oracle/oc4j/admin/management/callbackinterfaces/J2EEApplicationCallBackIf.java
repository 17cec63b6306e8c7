package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * Operations and attributes of the J2EEApplication management bean.
 */
public interface J2EEApplicationCallBackIf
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
