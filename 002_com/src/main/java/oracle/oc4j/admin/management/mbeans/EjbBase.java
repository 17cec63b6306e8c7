package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of an enterprise bean home.
 */
public abstract class EjbBase extends J2EEManagedObject
{
  protected EjbBase(Object home, String type, String application, String module, String name)
  {
    super(home, "j2eeType=" + type + ",name=" + quote(name) + ",EJBModule=" + quote(module) + ",J2EEApplication=" + quote(application) + SERVER);
  }
}
