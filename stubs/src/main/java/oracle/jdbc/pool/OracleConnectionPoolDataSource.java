// Stand-in for the outside Oracle JDBC driver's pooled data source
// (oracle.jdbc.pool.OracleConnectionPoolDataSource): it opens connections to its URL through
// whichever JDBC driver accepts that URL, registered with java.sql.DriverManager or found by the
// context class loader.
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Iterator;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import oracle.jdbc.xa.client.OracleXAResource;

public class OracleConnectionPoolDataSource implements ConnectionPoolDataSource
{
  protected String url;
  protected String user;
  protected String password;
  protected PrintWriter logWriter;
  protected int loginTimeout;

  public void setURL(String url)
  {
    this.url = url;
  }

  public String getURL() throws SQLException
  {
    return url;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getUser()
  {
    return user;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  /**
   * A new connection to url for user (or this source's user when null).
   */
  protected Connection connect(String user, String password) throws SQLException
  {
    if (url == null)
      throw new SQLException("No URL set for " + getClass().getName());
    Properties p = new Properties();
    if (user == null)
    {
      user = this.user;
      password = this.password;
    }
    if (user != null)
      p.setProperty("user", user);
    if (password != null)
      p.setProperty("password", password);
    try
    {
      return DriverManager.getConnection(url, p);
    }
    catch (SQLException e)
    {
      for (Iterator i = ServiceLoader.load(Driver.class, Thread.currentThread().getContextClassLoader()).iterator(); i.hasNext(); )
      {
        Driver driver = (Driver) i.next();
        if (driver.acceptsURL(url))
          return driver.connect(url, p);
      }
      throw e;
    }
  }

  public PooledConnection getPooledConnection() throws SQLException
  {
    return new OracleXAResource(connect(null, null));
  }

  public PooledConnection getPooledConnection(String user, String password) throws SQLException
  {
    return new OracleXAResource(connect(user, password));
  }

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

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
