package com.dorbevel.server.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A database connection that an entity container uses for one transaction or call, with the
 * prepared statements cached on it until they are flushed or the connection closes.
 */
public class DataSourceConnection
{
  protected final DataSourceConnectionContainer container;
  protected Connection connection;
  /**
   * Keyed by SQL text: one prepared statement per distinct string.
   */
  private final Map statements = new HashMap();

  public DataSourceConnection(DataSourceConnectionContainer container, Connection connection)
  {
    this.container = container;
    this.connection = connection;
  }

  public Connection getConnection()
  {
    return connection;
  }

  /**
   * The statement for sql, prepared on first use and kept until the statements are flushed. The
   * generated entity code passes a flag object it does not read back.
   */
  public PreparedStatement getCustomStatement(Object cachedFlag, String sql) throws SQLException
  {
    // A reused statement keeps parameters set by its earlier use until they are set again.
    PreparedStatement statement = (PreparedStatement)statements.get(sql);
    if (statement == null)
    {
      statement = connection.prepareStatement(sql);
      statements.put(sql, statement);
    }
    return statement;
  }

  /**
   * Closes all cached statements.
   */
  public void flushStatements() throws SQLException
  {
    // Every statement gets a close attempt even if some fail. The map is cleared, then the last
    // error is rethrown.
    SQLException error = null;
    for (Iterator i = statements.values().iterator(); i.hasNext(); )
    {
      try
      {
        ((PreparedStatement)i.next()).close();
      }
      catch (SQLException e)
      {
        error = e;
      }
    }
    statements.clear();
    if (error != null)
      throw error;
  }

  public void setIsolationModeIfAny() throws SQLException
  {
    container.applyIsolation(connection);
  }

  /**
   * Ends a use outside a transaction: the connection goes back to its source.
   */
  public void release()
  {
    close(false);
  }

  /**
   * Closes the statements and the connection; with error set, uncommitted work is rolled back
   * first.
   */
  public void close(boolean error)
  {
    // A second close is a no-op, as the connection is nulled at the end.
    if (connection == null)
      return;
    try
    {
      // Statement errors are dropped here so the connection is still closed.
      flushStatements();
    }
    catch (SQLException e)
    {
    }
    try
    {
      // Under auto-commit there is no pending work to roll back.
      if (error && !connection.getAutoCommit())
        connection.rollback();
    }
    catch (SQLException e)
    {
    }
    try
    {
      connection.close();
    }
    catch (SQLException e)
    {
      System.err.println("Error closing connection of " + container.getName() + ": " + e.getMessage());
    }
    // Nulled even when close failed, so the connection is never closed twice.
    connection = null;
  }
}
