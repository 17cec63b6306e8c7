/*
 * Builds pooled connections from a plain DataSource. Each getPooledConnection call takes a new
 * physical connection from that source and wraps it in a DriverManagerPooledConnection. The log
 * writer and login timeout are only stored and are not passed to the source.
 */
package com.dorbevel.sql;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * Pooled connections over the connections of a plain data source.
 */
public class DriverManagerConnectionPoolDataSource implements ConnectionPoolDataSource
{
  /**
   * Must be set, through the constructor or setDataSource, before any getPooledConnection call,
   * which uses it without a null check.
   */
  private DataSource dataSource;
  private PrintWriter logWriter;
  private int loginTimeout;

  /**
   * The no-argument constructor leaves the data source unset, so setDataSource must be called
   * before use.
   */
  public DriverManagerConnectionPoolDataSource()
  {
  }

  public DriverManagerConnectionPoolDataSource(DataSource dataSource)
  {
    this.dataSource = dataSource;
  }

  public void setDataSource(DataSource dataSource)
  {
    this.dataSource = dataSource;
  }

  public DataSource getDataSource()
  {
    return dataSource;
  }

  public PooledConnection getPooledConnection() throws SQLException
  {
    // No connection is reused: every call opens a fresh physical connection, and its pooled
    // connection owns it from then on.
    return new DriverManagerPooledConnection(dataSource.getConnection());
  }

  public PooledConnection getPooledConnection(String user, String password) throws SQLException
  {
    // The credentials are passed straight to the underlying source for this one connection.
    return new DriverManagerPooledConnection(dataSource.getConnection(user, password));
  }

  public PrintWriter getLogWriter()
  {
    return logWriter;
  }

  public void setLogWriter(PrintWriter logWriter)
  {
    this.logWriter = logWriter;
  }

  public int getLoginTimeout()
  {
    return loginTimeout;
  }

  /**
   * Only stored; connections from the underlying source use that source's own timeout.
   */
  public void setLoginTimeout(int loginTimeout)
  {
    this.loginTimeout = loginTimeout;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    // Always throws; this data source provides no parent logger.
    throw new SQLFeatureNotSupportedException();
  }
}
