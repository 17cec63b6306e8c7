// Stand-in for the outside Oracle JDBC driver's XA data source (oracle.jdbc.xa.client.OracleXADataSource):
// XA connections over connections of whichever JDBC driver accepts its URL (see
// OracleConnectionPoolDataSource and OracleXAResource).
package oracle.jdbc.xa.client;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

public class OracleXADataSource extends OracleConnectionPoolDataSource implements XADataSource
{
  public OracleXADataSource() throws SQLException
  {
  }

  public XAConnection getXAConnection() throws SQLException
  {
    return new OracleXAResource(connect(null, null));
  }

  public XAConnection getXAConnection(String user, String password) throws SQLException
  {
    return new OracleXAResource(connect(user, password));
  }
}
