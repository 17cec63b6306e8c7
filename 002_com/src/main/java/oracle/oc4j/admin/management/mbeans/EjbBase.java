/*
 * Base of the enterprise bean management beans: builds the object name from type, bean name,
 * module and application on the standalone server.
 */
package oracle.oc4j.admin.management.mbeans;

/**
 * Management bean of an enterprise bean home.
 */
public abstract class EjbBase extends J2EEManagedObject
{
  protected EjbBase(Object home, Class callbackInterface, String type, String application, String module, String name)
  {
    super(home, callbackInterface, "j2eeType=" + type + ",name=" + name + ",EJBModule=" + module + ",J2EEApplication=" + application + SERVER);
  }
}
