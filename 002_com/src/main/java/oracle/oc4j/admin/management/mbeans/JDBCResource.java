/*
 * Management bean for an application's data source, named by resource and application, which can
 * also unregister the beans registered below it. destroyChilds asks the platform MBean server for
 * every bean whose name carries this resource and application as keys, then unregisters each
 * match.
 */
package oracle.oc4j.admin.management.mbeans;

import java.util.Iterator;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;

import oracle.oc4j.admin.management.callbackinterfaces.JDBCResourceCallBackIf;

/**
 * Management bean of a data source of an application.
 */
public class JDBCResource extends J2EEManagedObject
{
  private final String name;
  private final String application;

  public JDBCResource(Object resource, String name, String application)
  {
    // For name "ds" and application "shop" the key list reads
    // "j2eeType=JDBCResource,name=ds,J2EEApplication=shop", followed by SERVER.
    super(resource, JDBCResourceCallBackIf.class, "j2eeType=JDBCResource,name=" + name + ",J2EEApplication=" + application + SERVER);
    this.name = name;
    this.application = application;
  }

  /**
   * Builds the same bean name with a null managed object.
   */
  public JDBCResource(String name, String application)
  {
    this(null, name, application);
  }

  /** Unregisters the beans registered below this resource. */
  public void destroyChilds() throws MalformedObjectNameException, InstanceNotFoundException, MBeanRegistrationException
  {
    MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
    // The trailing ",*" lets child names carry further keys. This bean's own name uses name=
    // rather than JDBCResource=, so it does not match and stays registered.
    ObjectName pattern = new ObjectName(DOMAIN + "JDBCResource=" + name + ",J2EEApplication=" + application + ",*");
    // With no matches the loop does nothing; an unregister failure throws out of the loop and
    // leaves the remaining matches registered.
    for (Iterator i = server.queryNames(pattern, null).iterator(); i.hasNext();) server.unregisterMBean((ObjectName) i.next());
  }
}
