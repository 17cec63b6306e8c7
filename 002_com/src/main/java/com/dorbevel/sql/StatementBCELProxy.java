/*
 * Wraps a JDBC Statement held in the inherited m_target field and forwards each Statement call to
 * it. Every forwarded call uses the same pattern: on SQLException the exception goes to the
 * inherited handleSQLException, and the value-returning methods then rethrow it. Results that are
 * themselves JDBC objects, meaning result sets and the connection, pass through
 * getProxyForReturnedObject. Counts, flags, arrays and warnings come back from the target
 * unchanged. The target must be both a Statement and a FilterStatement, since the forwarding
 * methods and getInvocationTargetObject cast it to each.
 */
package com.dorbevel.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public abstract class StatementBCELProxy extends SQLBCELProxy
  implements Statement
{

  /**
   * Protected, so instances are created only by subclasses or by code in com.dorbevel.sql.
   */
  protected StatementBCELProxy(Object target, SQLBCELProxy parent)
  {
    // Passes target and parent to SQLBCELProxy; the m_target field that every method here casts is
    // inherited rather than declared in this class.
    super(target, parent);
  }

  /**
   * Returns the statement reached through the FilterStatement target rather than m_target itself;
   * a target that is not a FilterStatement fails here with ClassCastException.
   */
  protected Object getInvocationTargetObject() throws SQLException
  {
    return ((FilterStatement) m_target).getPhysicalStatement();
  }

  public java.sql.ResultSet executeQuery(String sql) throws SQLException
  {
    try
    {
      // The driver's result set goes to getProxyForReturnedObject and the answer is cast back to
      // ResultSet, so callers get whatever object that method yields for it, which need not be the
      // raw driver result set.
      return (ResultSet) getProxyForReturnedObject(((Statement) m_target).executeQuery(sql));

    } catch (SQLException e)
    {
      handleSQLException(e);
      // Rethrowing after handleSQLException lets the caller see the original exception, and it
      // gives this value-returning method a path that ends in a throw instead of a missing return.
      throw e;
    }
  }

  public int executeUpdate(String sql) throws SQLException
  {
    try
    {
      return ((Statement) m_target).executeUpdate(sql);

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public void close() throws SQLException
  {
    try
    {
      ((Statement) m_target).close();

    } catch (SQLException e)
    {
      // Unlike the value-returning methods, this does not rethrow, so whether a failed close
      // reaches the caller depends only on what handleSQLException does.
      handleSQLException(e);
    }
  }

  public int getMaxFieldSize() throws SQLException
  {
    try
    {
      return ((Statement) m_target).getMaxFieldSize();

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public void setMaxFieldSize(int max) throws SQLException
  {
    try
    {
      ((Statement) m_target).setMaxFieldSize(max);

    } catch (SQLException e)
    {
      // As with the other void setters, the exception is passed only to handleSQLException and is
      // not rethrown here.
      handleSQLException(e);
    }
  }

  public int getMaxRows() throws SQLException
  {
    try
    {
      return ((Statement) m_target).getMaxRows();

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public void setMaxRows(int max) throws SQLException
  {
    try
    {
      ((Statement) m_target).setMaxRows(max);

    } catch (SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void setEscapeProcessing(boolean enable) throws SQLException
  {
    try
    {
      ((Statement) m_target).setEscapeProcessing(enable);

    } catch (SQLException e)
    {
      handleSQLException(e);
    }
  }

  public int getQueryTimeout() throws SQLException
  {
    try
    {
      return ((Statement) m_target).getQueryTimeout();

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public void setQueryTimeout(int seconds) throws SQLException
  {
    try
    {
      ((Statement) m_target).setQueryTimeout(seconds);

    } catch (SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void cancel() throws SQLException
  {
    try
    {
      ((Statement) m_target).cancel();

    } catch (SQLException e)
    {
      // A failed cancel is likewise handed to handleSQLException without a rethrow in this method.
      handleSQLException(e);
    }
  }

  public java.sql.SQLWarning getWarnings() throws SQLException
  {
    try
    {
      // Warnings are returned exactly as the driver gives them, without going through
      // getProxyForReturnedObject.
      return ((Statement) m_target).getWarnings();

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public void clearWarnings() throws SQLException
  {
    try
    {
      ((Statement) m_target).clearWarnings();

    } catch (SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void setCursorName(String name) throws SQLException
  {
    try
    {
      ((Statement) m_target).setCursorName(name);

    } catch (SQLException e)
    {
      handleSQLException(e);
    }
  }

  public boolean execute(String sql) throws SQLException
  {
    try
    {
      return ((Statement) m_target).execute(sql);

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public java.sql.ResultSet getResultSet() throws SQLException
  {
    try
    {
      // In JDBC, getResultSet returns null when the current result is an update count or there are
      // no more results, and that null is still routed through getProxyForReturnedObject.
      return (ResultSet) getProxyForReturnedObject(((Statement) m_target).getResultSet());

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public int getUpdateCount() throws SQLException
  {
    try
    {
      return ((Statement) m_target).getUpdateCount();

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean getMoreResults() throws SQLException
  {
    try
    {
      return ((Statement) m_target).getMoreResults();

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public void setFetchDirection(int direction) throws SQLException
  {
    try
    {
      ((Statement) m_target).setFetchDirection(direction);

    } catch (SQLException e)
    {
      handleSQLException(e);
    }
  }

  public int getFetchDirection() throws SQLException
  {
    try
    {
      return ((Statement) m_target).getFetchDirection();

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public void setFetchSize(int rows) throws SQLException
  {
    try
    {
      ((Statement) m_target).setFetchSize(rows);

    } catch (SQLException e)
    {
      handleSQLException(e);
    }
  }

  public int getFetchSize() throws SQLException
  {
    try
    {
      return ((Statement) m_target).getFetchSize();

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public int getResultSetConcurrency() throws SQLException
  {
    try
    {
      return ((Statement) m_target).getResultSetConcurrency();

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public int getResultSetType() throws SQLException
  {
    try
    {
      return ((Statement) m_target).getResultSetType();

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public void addBatch(String sql) throws SQLException
  {
    try
    {
      ((Statement) m_target).addBatch(sql);

    } catch (SQLException e)
    {
      // A failure while queuing a batch command is handed to handleSQLException only; executeBatch
      // later runs whatever the driver actually queued.
      handleSQLException(e);
    }
  }

  public void clearBatch() throws SQLException
  {
    try
    {
      ((Statement) m_target).clearBatch();

    } catch (SQLException e)
    {
      handleSQLException(e);
    }
  }

  public int[] executeBatch() throws SQLException
  {
    try
    {
      // The update-count array comes straight from the driver, and each element is either a row
      // count or a JDBC status constant.
      return ((Statement) m_target).executeBatch();

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public java.sql.Connection getConnection() throws SQLException
  {
    try
    {
      // Wrapping the connection means code that walks from this statement back to its connection
      // gets the object getProxyForReturnedObject yields, not the driver connection.
      return (Connection) getProxyForReturnedObject(((Statement) m_target).getConnection());

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  // JDBC3 

  public boolean getMoreResults(int current) throws SQLException
  {
    try
    {
      return ((Statement) m_target).getMoreResults(current);

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public java.sql.ResultSet getGeneratedKeys() throws SQLException
  {
    try
    {
      // Generated keys come back as a result set, so they get the same wrapping as executeQuery
      // and getResultSet.
      return (ResultSet) getProxyForReturnedObject(((Statement) m_target).getGeneratedKeys());

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public int executeUpdate(String sql,
                           int autoGeneratedKeys) throws SQLException
  {
    try
    {
      return ((Statement) m_target).executeUpdate(sql, autoGeneratedKeys);

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public int executeUpdate(String sql,
                           int[] columnIndexes) throws SQLException
  {
    try
    {
      return ((Statement) m_target).executeUpdate(sql, columnIndexes);

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public int executeUpdate(String sql,
                           String[] columnNames) throws SQLException
  {
    try
    {
      return ((Statement) m_target).executeUpdate(sql, columnNames);

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean execute(String sql,
                         int autoGeneratedKeys) throws SQLException
  {
    try
    {
      return ((Statement) m_target).execute(sql, autoGeneratedKeys);

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean execute(String sql,
                         int[] columnIndexes) throws SQLException
  {
    try
    {
      return ((Statement) m_target).execute(sql, columnIndexes);

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean execute(String sql,
                         String[] columnNames) throws SQLException
  {
    try
    {
      return ((Statement) m_target).execute(sql, columnNames);

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public int getResultSetHoldability() throws SQLException
  {
    try
    {
      // Holdability is returned as the driver's int constant without translation.
      return ((Statement) m_target).getResultSetHoldability();

    } catch (SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

}
