// Stand-in for the outside Oracle JDBC driver's interface oracle.jdbc.OracleCallableStatement, which the server's
// SQL proxies implement; the server calls nothing of its own on it.
package oracle.jdbc;

public interface OracleCallableStatement extends java.sql.CallableStatement
{
}
