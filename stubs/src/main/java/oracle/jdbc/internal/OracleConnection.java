// Stand-in for the outside Oracle JDBC driver's internal connection interface
// (oracle.jdbc.internal.OracleConnection).
package oracle.jdbc.internal;

public interface OracleConnection extends oracle.jdbc.OracleConnection
{
  OracleConnection getPhysicalConnection();
}
