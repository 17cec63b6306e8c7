// Stand-in for the outside Oracle JDBC driver's interface oracle.jdbc.OraclePreparedStatement, which the server's
// SQL proxies implement; the server calls nothing of its own on it.
package oracle.jdbc;

public interface OraclePreparedStatement extends java.sql.PreparedStatement
{
}
