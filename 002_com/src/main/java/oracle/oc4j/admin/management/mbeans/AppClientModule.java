package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of a AppClientModule.
 */
public class AppClientModule extends J2EEManagedObject
{
  public AppClientModule(Object module, String application, String path)
  {
    super(module, "j2eeType=AppClientModule,name=" + quote(path) + ",J2EEApplication=" + quote(application) + SERVER);
  }
}
