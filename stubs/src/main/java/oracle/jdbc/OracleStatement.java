// Stand-in for the outside Oracle JDBC driver's interface oracle.jdbc.OracleStatement, which the server's
// SQL proxies implement; the server calls nothing of its own on it.
package oracle.jdbc;

public interface OracleStatement extends java.sql.Statement
{
}
