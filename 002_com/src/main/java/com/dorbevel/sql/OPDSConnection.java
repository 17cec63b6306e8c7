package com.dorbevel.sql;

import java.sql.Connection;

import javax.sql.PooledConnection;

/**
 * A connection handed out by an OrionPooledDataSource, with the pooled connection it came from
 * and the pool's usage record of it (both null when the source pools by itself).
 */
public class OPDSConnection
{
  private final PooledConnection pooledConnection;
  private final Connection connection;
  private final PooledConnectionUsage pooledConnectionUsage;

  /**
   * Values are kept as given and nothing is checked; callers pass null for both the pooled
   * connection and its usage when the source pools by itself.
   */
  public OPDSConnection(PooledConnection pooledConnection, Connection connection, PooledConnectionUsage pooledConnectionUsage)
  {
    this.pooledConnection = pooledConnection;
    this.connection = connection;
    this.pooledConnectionUsage = pooledConnectionUsage;
  }

  public PooledConnection getPooledConnection()
  {
    return pooledConnection;
  }

  public Connection getConnection()
  {
    return connection;
  }

  public PooledConnectionUsage getPooledConnectionUsage()
  {
    return pooledConnectionUsage;
  }
}
