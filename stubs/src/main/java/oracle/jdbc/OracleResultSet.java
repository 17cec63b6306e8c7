// Stand-in for the outside Oracle JDBC driver's interface oracle.jdbc.OracleResultSet, which the server's
// SQL proxies implement; the server calls nothing of its own on it.
package oracle.jdbc;

public interface OracleResultSet extends java.sql.ResultSet
{
}
