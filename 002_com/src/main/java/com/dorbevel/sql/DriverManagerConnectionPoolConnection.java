package com.dorbevel.sql;

import java.sql.Connection;

/**
 * The logical connection of a DriverManagerPooledConnection: closing it gives the physical
 * connection back to its pooled connection.
 */
public class DriverManagerConnectionPoolConnection extends FilterConnection
{
  private final DriverManagerPooledConnection pooledConnection;

  public DriverManagerConnectionPoolConnection(DriverManagerPooledConnection pooledConnection, Connection connection)
  {
    super(connection);
    this.pooledConnection = pooledConnection;
  }

  public void close()
  {
    if (this.connection == null)
      return;
    this.connection = null;
    pooledConnection.logicalConnectionClosed(this);
  }
}
