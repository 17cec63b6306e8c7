package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of a WebModule.
 */
public class WebModule extends J2EEManagedObject
{
  public WebModule(Object module, String application, String path)
  {
    super(module, "j2eeType=WebModule,name=" + quote(path) + ",J2EEApplication=" + quote(application) + SERVER);
  }
}
