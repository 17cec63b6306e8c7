package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of a ResourceAdapterModule.
 */
public class ResourceAdapterModule extends J2EEManagedObject
{
  public ResourceAdapterModule(Object module, String application, String path)
  {
    super(module, "j2eeType=ResourceAdapterModule,name=" + quote(path) + ",J2EEApplication=" + quote(application) + SERVER);
  }
}
