/*
 * Immutable, serializable snapshot of a data source's connection counts that can be read only
 * through toString. For example, name "jdbc/x" with 2 used, 5 cached and pooled set prints
 * "jdbc/x: 2 used, 5 cached (pooled)".
 */
package com.dorbevel.server.administration;

import java.io.Serializable;

/**
 * Runtime state of a pooled data source as shown to administrators.
 */
public class DataSourceRuntimeInfo implements Serializable
{
  private final String name;
  private final int cachedConnections;
  private final int usedConnections;
  private final boolean pooled;

  public DataSourceRuntimeInfo(String name, int cachedConnections, int usedConnections, boolean pooled)
  {
    this.name = name;
    this.cachedConnections = cachedConnections;
    this.usedConnections = usedConnections;
    this.pooled = pooled;
  }

  public String toString()
  {
    return name + ": " + usedConnections + " used, " + cachedConnections + " cached" + (pooled ? " (pooled)" : "");
  }
}
