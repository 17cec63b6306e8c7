package com.dorbevel.server.administration;

import java.io.IOException;
import java.rmi.Remote;

/**
 * Serves the classes of an application to its remote application clients; bound at
 * java:comp/ApplicationClientConnector, where a node of the cluster also asks for them.
 */
public interface ApplicationClientConnector extends Remote
{
  /**
   * @return the class data, empty data when the caller's copy (lastModified) is current, or null
   */
  RemoteData getClassData(String name, long lastModified) throws IOException;
}
