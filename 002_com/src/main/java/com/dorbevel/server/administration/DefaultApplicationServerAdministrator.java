package com.dorbevel.server.administration;

import com.dorbevel.server.ApplicationServer;

/**
 * Administration interface of the server, bound at java:comp/ServerAdministrator. While a
 * deployment transaction is open, the server does not look for updated applications; code that
 * waits for it waits on iASDeploymentTransactionMutex_.
 */
public class DefaultApplicationServerAdministrator implements ApplicationServerAdministrator
{
  public static final Object iASDeploymentTransactionMutex_ = new Object();
  /**
   * Static, so one flag is shared by every administrator in the VM; it is read and written only
   * under the mutex.
   */
  private static boolean deploymentTransaction;

  private final ApplicationServer server;

  public DefaultApplicationServerAdministrator(ApplicationServer server)
  {
    this.server = server;
  }

  public static boolean isIASDeploymentTransaction()
  {
    synchronized (iASDeploymentTransactionMutex_)
    {
      return deploymentTransaction;
    }
  }

  public void startDeploymentTransaction()
  {
    synchronized (iASDeploymentTransactionMutex_)
    {
      deploymentTransaction = true;
    }
  }

  public void endDeploymentTransaction()
  {
    synchronized (iASDeploymentTransactionMutex_)
    {
      deploymentTransaction = false;
      // Wakes threads waiting on the mutex for the transaction to end.
      iASDeploymentTransactionMutex_.notifyAll();
    }
    // Called outside the lock, so waiters can take the mutex while the server checks for updates.
    server.forceCheckForUpdates();
  }
}
