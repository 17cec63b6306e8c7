package com.dorbevel.server.administration;

import java.io.IOException;

/**
 * Serves the classes of an application to its remote application clients; bound at
 * java:comp/ApplicationClientConnector.
 */
public interface ApplicationClientConnector
{
  /**
   * @return the class data, empty data when the caller's copy (lastModified) is current, or null
   */
  RemoteData getClassData(String name, long lastModified) throws IOException;
}
