/*
 * Wraps a container-managed data source so that every connection it hands out is requested with
 * the sharing flag false. Logging and login-timeout calls go straight to the wrapped source, so
 * they change that source's own settings.
 */
package com.dorbevel.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A container-managed data source seen through a resource reference whose sharing scope is
 * unshareable: its connections do not share the physical connection of their transaction.
 */
public class UnshareableConnectionsDataSource implements DataSource
{
  private final OrionCMTDataSource dataSource;

  public UnshareableConnectionsDataSource(OrionCMTDataSource dataSource)
  {
    this.dataSource = dataSource;
  }

  public Connection getConnection() throws SQLException
  {
    // Passing false asks the wrapped source for a connection that does not share its transaction's
    // physical connection.
    return dataSource.getConnection(false);
  }

  public Connection getConnection(String username, String password) throws SQLException
  {
    return dataSource.getConnection(username, password, false);
  }

  public PrintWriter getLogWriter()
  {
    return dataSource.getLogWriter();
  }

  public void setLogWriter(PrintWriter out)
  {
    dataSource.setLogWriter(out);
  }

  public int getLoginTimeout()
  {
    return dataSource.getLoginTimeout();
  }

  public void setLoginTimeout(int seconds)
  {
    dataSource.setLoginTimeout(seconds);
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    // No parent logger is offered; callers always get SQLFeatureNotSupportedException.
    throw new SQLFeatureNotSupportedException();
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Only types this wrapper itself is an instance of match; the wrapped source is never handed
    // out.
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("Not a wrapper for " + iface);
  }

  public boolean isWrapperFor(Class<?> iface)
  {
    return iface.isInstance(this);
  }

  public String toString()
  {
    return "unshareable " + dataSource;
  }
}
