/*
 * Management operations that pass deployment on to the ApplicationServer: deploy hands the name to
 * createApplication, and undeploy looks the application up by name and uninstalls it.
 */
package oracle.oc4j.admin.jmx.server.mbeans.deploy;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;

/**
 * Creates applications in the applications directory of the server and undeploys them.
 */
public class Deployer implements DeployerMBean
{
  private final ApplicationServer server;

  public Deployer(ApplicationServer server)
  {
    this.server = server;
  }

  public void deploy(String applicationName) throws Exception
  {
    server.createApplication(applicationName);
  }

  public void undeploy(String applicationName) throws Exception
  {
    Application application = server.getApplication(applicationName, null);
    // An unknown name fails with IllegalArgumentException instead of doing nothing.
    if (application == null) throw new IllegalArgumentException("No application named " + applicationName);
    server.uninstall(application);
  }
}
