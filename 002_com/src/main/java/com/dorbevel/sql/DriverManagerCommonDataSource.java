/*
 * Holds the CommonDataSource log writer and login timeout for the driver-manager data sources that
 * extend it. Both values are only stored and returned here.
 */
package com.dorbevel.sql;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.CommonDataSource;

/**
 * The log writer and login timeout of DriverManagerDataSource and DriverManagerXADataSource.
 */
public abstract class DriverManagerCommonDataSource implements CommonDataSource, Serializable
{
  /**
   * Transient, so a deserialized data source has no log writer until one is set again.
   */
  protected transient PrintWriter logWriter;
  /**
   * Seconds as given to setLoginTimeout; zero when never set.
   */
  private int loginTimeout;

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

  /**
   * Always throws, because no java.util.logging parent logger is offered.
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
