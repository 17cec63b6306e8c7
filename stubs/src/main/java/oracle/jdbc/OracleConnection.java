// Stand-in for the outside Oracle JDBC driver's connection interface (oracle.jdbc.OracleConnection):
// the calls the server makes on it. The stand-in data sources in oracle.jdbc.pool and
// oracle.jdbc.xa.client hand out connections of any JDBC driver that implement it.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  Connection _getPC();

  oracle.jdbc.internal.OracleConnection physicalConnectionWithin();

  OracleConnection unwrap();

  String getUserName() throws SQLException;

  /**
   * 0 when the database answers within the timeout (seconds, 0 for none).
   */
  int pingDatabase(int timeout) throws SQLException;
}
