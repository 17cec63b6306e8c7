package com.dorbevel.sql;

import oracle.jdbc.internal.OracleConnection;

/**
 * Checks that a database connection is still alive.
 */
public class PingOracleDb
{
  private static final int TIMEOUT = 5;

  /**
   * 0 when the database answers within a few seconds, else the connection is dead.
   */
  public int ping(OracleConnection connection)
  {
    try
    {
      // Waits at most TIMEOUT.
      return connection.pingDatabase(TIMEOUT);
    }
    catch (java.sql.SQLException e)
    {
      // A failed ping is reported as a dead connection, not as an exception.
      return -1;
    }
  }
}
