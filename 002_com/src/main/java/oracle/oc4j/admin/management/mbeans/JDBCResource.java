package oracle.oc4j.admin.management.mbeans;

import java.util.Iterator;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;

/**
 * Management bean of a data source of an application.
 */
public class JDBCResource extends J2EEManagedObject
{
  private final String name;
  private final String application;

  public JDBCResource(Object resource, String name, String application)
  {
    super(resource, "j2eeType=JDBCResource,name=" + quote(name) + ",J2EEApplication=" + quote(application) + SERVER);
    this.name = name;
    this.application = application;
  }

  public JDBCResource(String name, String application)
  {
    this(null, name, application);
  }

  /** Unregisters the beans registered below this resource. */
  public void destroyChilds() throws MalformedObjectNameException, InstanceNotFoundException, MBeanRegistrationException
  {
    MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
    ObjectName pattern = new ObjectName(DOMAIN + "JDBCResource=" + quote(name) + ",J2EEApplication=" + quote(application) + ",*");
    for (Iterator i = server.queryNames(pattern, null).iterator(); i.hasNext();) server.unregisterMBean((ObjectName) i.next());
  }
}
