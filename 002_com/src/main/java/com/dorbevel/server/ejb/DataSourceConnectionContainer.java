package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.util.Logger;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.ejb.EJBException;

import com.dorbevel.server.rmi.OrionRemoteException;

/**
 * The CMT data source of one location at one isolation level, as the entity containers use it.
 * Hands out DataSourceConnections and keeps the database schema read for the source.
 */
public class DataSourceConnectionContainer
{
  protected ApplicationServer server;
  protected String name;
  protected int isolationLevel;
  protected OrionCMTDataSource source;
  protected Logger logger;
  private DatabaseSchema schema;
  /**
   * False by default: the isolation level is left alone until setIsolationSet(true).
   */
  private boolean isolationSet;

  /**
   * @param isolationLevel a java.sql.Connection TRANSACTION_ level, or -7 for whatever the
   * database uses
   */
  public DataSourceConnectionContainer(ApplicationServer server, String name, int isolationLevel,
                                       OrionCMTDataSource source, Logger logger)
  {
    this.server = server;
    this.name = name;
    this.isolationLevel = isolationLevel;
    this.source = source;
    this.logger = logger;
  }

  public String getName()
  {
    return name;
  }

  public int getIsolationLevel()
  {
    return isolationLevel;
  }

  /**
   * Whether the bean chose the isolation level; otherwise the connection keeps the database's.
   */
  public void setIsolationSet(boolean isolationSet)
  {
    this.isolationSet = isolationSet;
  }

  public DatabaseSchema getDatabaseSchema()
  {
    return schema;
  }

  public void setDatabaseSchema(DatabaseSchema schema)
  {
    this.schema = schema;
  }

  /**
   * A new connection of the source for one transaction or call.
   */
  public DataSourceConnection createConnection() throws SQLException
  {
    // Each call wraps a fresh connection, so prepared statements are never shared between
    // connections.
    return new DataSourceConnection(this, source.getConnection());
  }

  /**
   * Remote callers get a RemoteException, while getLocalConnection throws an unchecked
   * EJBException with the same message.
   */
  public DataSourceConnection getConnection() throws RemoteException
  {
    try
    {
      return createConnection();
    }
    catch (SQLException e)
    {
      throw new OrionRemoteException("Error allocating db connection from " + name + ": " + e.getMessage(), e);
    }
  }

  public DataSourceConnection getLocalConnection()
  {
    try
    {
      return createConnection();
    }
    catch (SQLException e)
    {
      throw new EJBException("Error allocating db connection from " + name + ": " + e, e);
    }
  }

  /**
   * Lets the pooled source close idle connections above its recent use.
   */
  public void removeUnusedCache(boolean all)
  {
    // all is not read; the source's cache is trimmed either way.
    source.removeCache();
  }

  void applyIsolation(Connection connection) throws SQLException
  {
    // Changed only when the bean chose a level other than -7 and the connection's current level
    // differs, so an already matching connection is not reset.
    if (isolationSet && isolationLevel != -7 && connection.getTransactionIsolation() != isolationLevel)
      connection.setTransactionIsolation(isolationLevel);
  }

  public String toString()
  {
    return "DataSourceConnectionContainer " + name;
  }
}
