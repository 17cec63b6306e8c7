package com.dorbevel.server.administration;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote view of the server's administrator, bound at java:comp/ServerAdministrator.
 */
public interface ApplicationServerAdministrator extends Remote
{
  /**
   * In the default implementation starts are not counted, so one end closes any number of them.
   */
  void startDeploymentTransaction() throws RemoteException;

  void endDeploymentTransaction() throws RemoteException;
}
