package oracle.oc4j.admin.jmx.server.mbeans.deploy;

/**
 * Management interface of the Deployer.
 */
public interface DeployerMBean
{
  void deploy(String applicationName) throws Exception;

  /**
   * Deployer throws IllegalArgumentException when no application has that name.
   */
  void undeploy(String applicationName) throws Exception;
}
