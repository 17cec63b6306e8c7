package com.dorbevel.sql;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * XA connections emulated over the connections of a plain data source: each XA branch is a local
 * transaction of one connection.
 */
public class DriverManagerXADataSource implements XADataSource, Serializable
{
  private DataSource dataSource;
  private transient PrintWriter logWriter;
  private int loginTimeout;

  public void setDataSource(DataSource dataSource)
  {
    this.dataSource = dataSource;
  }

  public XAConnection getXAConnection() throws SQLException
  {
    return new DriverManagerXAConnection(dataSource.getConnection());
  }

  public XAConnection getXAConnection(String user, String password) throws SQLException
  {
    return new DriverManagerXAConnection(dataSource.getConnection(user, password));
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

  public void setLoginTimeout(int loginTimeout)
  {
    this.loginTimeout = loginTimeout;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
