// Stand-in for the outside Oracle JDBC driver's XA connection cache
// (oracle.jdbc.pool.OracleXAConnectionCacheImpl): the cache of OracleConnectionCacheImpl over the
// XA connections of an XA data source.
package oracle.jdbc.pool;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class OracleXAConnectionCacheImpl extends OracleConnectionCacheImpl implements XADataSource
{
  private int threadWakeUpInterval;

  public OracleXAConnectionCacheImpl()
  {
  }

  public OracleXAConnectionCacheImpl(ConnectionPoolDataSource source) throws SQLException
  {
    super(source);
  }

  /**
   * Stored only: idle connections are checked for the inactivity timeout whenever the cache is
   * used, not by a thread of their own.
   */
  public void setThreadWakeUpInterval(int seconds) throws SQLException
  {
    threadWakeUpInterval = seconds;
  }

  public XAConnection getXAConnection() throws SQLException
  {
    return (XAConnection) take(null, null);
  }

  public XAConnection getXAConnection(String user, String password) throws SQLException
  {
    return (XAConnection) take(user, password);
  }
}
