package oracle.oc4j.admin.jmx.server;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

/**
 * The MBean server the server registers its management beans on: the VM's platform MBean server.
 */
public class Oc4jMBeanServerFactory
{
  /**
   * Returns the same platform server on every call; it is created on first use.
   */
  public static MBeanServer getMBeanServer()
  {
    return ManagementFactory.getPlatformMBeanServer();
  }
}
