package com.dorbevel.sql;

import java.sql.SQLException;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * XA connections emulated over the connections of a plain data source: each XA branch is a local
 * transaction of one connection.
 */
public class DriverManagerXADataSource extends DriverManagerCommonDataSource implements XADataSource
{
  private DataSource dataSource;

  public void setDataSource(DataSource dataSource)
  {
    this.dataSource = dataSource;
  }

  public XAConnection getXAConnection() throws SQLException
  {
    // setDataSource must be called first, or this throws NullPointerException. Each XA connection
    // holds its own physical connection.
    return new DriverManagerXAConnection(dataSource.getConnection());
  }

  public XAConnection getXAConnection(String user, String password) throws SQLException
  {
    return new DriverManagerXAConnection(dataSource.getConnection(user, password));
  }
}
