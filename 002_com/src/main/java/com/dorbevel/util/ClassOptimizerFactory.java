package com.dorbevel.util;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.sql.OrionCMTConnection;
import com.dorbevel.sql.OrionCMTDataSource;

import java.sql.SQLException;

/**
 * Makes the connection objects of the container-managed data sources; one shared instance.
 */
public class ClassOptimizerFactory
{
  /**
   * All callers share this one stateless instance.
   */
  private static final ClassOptimizerFactory INSTANCE = new ClassOptimizerFactory();

  public static ClassOptimizerFactory getInstance()
  {
    return INSTANCE;
  }

  /**
   * Each call makes a new connection; nothing is pooled or reused here.
   */
  public OrionCMTConnection getOrionCMTConnection(OrionCMTDataSource source, String username, String password, boolean shareable)
    throws SQLException
  {
    return new OrionCMTConnection(source, username, password, shareable);
  }

  /**
   * A new connection of the container, for use within the given transaction.
   */
  public DataSourceConnection getDataSourceConnectionContainer(DataSourceConnectionContainer container, ApplicationServerTransaction transaction)
    throws SQLException
  {
    return container.createConnection();
  }
}
