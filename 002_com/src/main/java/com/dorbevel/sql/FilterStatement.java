/*
 * Forwards every Statement call to the driver's statement held in statement, catching each
 * SQLException and passing it through error so the FilterConnection sees it before it is rethrown.
 * The three calls that yield a ResultSet (executeQuery, getResultSet, getGeneratedKeys) pass it
 * through wrap, so callers get FilterResultSets whose statement is this wrapper. unwrap and
 * isWrapperFor answer for the wrapper first and ask the driver's statement only otherwise.
 */
package com.dorbevel.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * Statement decorator of a FilterConnection: calls go to the driver's statement, its SQLExceptions
 * go through the connection's handleSQLException, result sets are wrapped in FilterResultSets and
 * getConnection answers the FilterConnection.
 */
public class FilterStatement implements Statement {
   /**
    * The FilterConnection that created this wrapper; it is told of every SQLException and is what
    * getConnection returns.
    */
   protected FilterConnection connection;
   /**
    * Taken as given by the constructor, with no null check; every forwarded call and
    * getPhysicalStatement use it.
    */
   protected Statement statement;

   public FilterStatement(FilterConnection connection, Statement statement) {
      this.connection = connection;
      this.statement = statement;
   }

   /**
    * The driver's statement under this wrapper.
    */
   public Statement getPhysicalStatement() {
      return this.statement;
   }

   /**
    * Lets the connection see the failure, then hands the same exception back so callers can write
    * throw error(e). If handleSQLException throws instead, that exception propagates in place of
    * e.
    */
   protected SQLException error(SQLException e) throws SQLException {
      this.connection.handleSQLException(e);
      return e;
   }

   /**
    * Null stays null, as getResultSet gives null when the current result is an update count or
    * there are no more results, so callers can test for null as they would with the driver;
    * otherwise the new FilterResultSet gets this wrapper as its statement.
    */
   protected ResultSet wrap(ResultSet resultSet) {
      return resultSet == null ? null : new FilterResultSet(this, resultSet);
   }

   /**
    * Answers the wrapper, not the driver's connection, so code that goes from a statement to its
    * connection stays behind the filter.
    */
   public Connection getConnection() {
      return this.connection;
   }

   /**
    * For example unwrap(Statement.class) returns this wrapper, since it is a Statement; only a
    * type this class is not, such as a driver-specific interface, is asked of the driver's
    * statement.
    */
   public <T> T unwrap(Class<T> iface) throws SQLException {
      return iface.isInstance(this) ? iface.cast(this) : this.statement.unwrap(iface);
   }

   /**
    * Matches unwrap: true for any type this wrapper is, otherwise whatever the driver's statement
    * answers.
    */
   public boolean isWrapperFor(Class<?> iface) throws SQLException {
      return iface.isInstance(this) || this.statement.isWrapperFor(iface);
   }

   /**
    * Each method from here on has the same shape: forward to the driver's statement with the same
    * arguments, return its result, and route any SQLException through error before rethrowing it.
    */
   public ResultSet executeQuery(String a0) throws SQLException { try { return wrap(this.statement.executeQuery(a0)); } catch (SQLException e) { throw error(e); } }
   public int executeUpdate(String a0) throws SQLException { try { return this.statement.executeUpdate(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * Closes only the driver's statement; result sets it produced are closed by the driver under
    * the JDBC rules, not tracked by this wrapper.
    */
   public void close() throws SQLException { try { this.statement.close(); } catch (SQLException e) { throw error(e); } }
   public int getMaxFieldSize() throws SQLException { try { return this.statement.getMaxFieldSize(); } catch (SQLException e) { throw error(e); } }
   public void setMaxFieldSize(int a0) throws SQLException { try { this.statement.setMaxFieldSize(a0); } catch (SQLException e) { throw error(e); } }
   public int getMaxRows() throws SQLException { try { return this.statement.getMaxRows(); } catch (SQLException e) { throw error(e); } }
   public void setMaxRows(int a0) throws SQLException { try { this.statement.setMaxRows(a0); } catch (SQLException e) { throw error(e); } }
   public void setEscapeProcessing(boolean a0) throws SQLException { try { this.statement.setEscapeProcessing(a0); } catch (SQLException e) { throw error(e); } }
   public int getQueryTimeout() throws SQLException { try { return this.statement.getQueryTimeout(); } catch (SQLException e) { throw error(e); } }
   public void setQueryTimeout(int a0) throws SQLException { try { this.statement.setQueryTimeout(a0); } catch (SQLException e) { throw error(e); } }
   public void cancel() throws SQLException { try { this.statement.cancel(); } catch (SQLException e) { throw error(e); } }
   public SQLWarning getWarnings() throws SQLException { try { return this.statement.getWarnings(); } catch (SQLException e) { throw error(e); } }
   public void clearWarnings() throws SQLException { try { this.statement.clearWarnings(); } catch (SQLException e) { throw error(e); } }
   public void setCursorName(String a0) throws SQLException { try { this.statement.setCursorName(a0); } catch (SQLException e) { throw error(e); } }
   public boolean execute(String a0) throws SQLException { try { return this.statement.execute(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * Wrapped like executeQuery, so each call returns a new FilterResultSet over the driver's
    * current result set.
    */
   public ResultSet getResultSet() throws SQLException { try { return wrap(this.statement.getResultSet()); } catch (SQLException e) { throw error(e); } }
   public int getUpdateCount() throws SQLException { try { return this.statement.getUpdateCount(); } catch (SQLException e) { throw error(e); } }
   public boolean getMoreResults() throws SQLException { try { return this.statement.getMoreResults(); } catch (SQLException e) { throw error(e); } }
   public void setFetchDirection(int a0) throws SQLException { try { this.statement.setFetchDirection(a0); } catch (SQLException e) { throw error(e); } }
   public int getFetchDirection() throws SQLException { try { return this.statement.getFetchDirection(); } catch (SQLException e) { throw error(e); } }
   public void setFetchSize(int a0) throws SQLException { try { this.statement.setFetchSize(a0); } catch (SQLException e) { throw error(e); } }
   public int getFetchSize() throws SQLException { try { return this.statement.getFetchSize(); } catch (SQLException e) { throw error(e); } }
   public int getResultSetConcurrency() throws SQLException { try { return this.statement.getResultSetConcurrency(); } catch (SQLException e) { throw error(e); } }
   public int getResultSetType() throws SQLException { try { return this.statement.getResultSetType(); } catch (SQLException e) { throw error(e); } }
   public void addBatch(String a0) throws SQLException { try { this.statement.addBatch(a0); } catch (SQLException e) { throw error(e); } }
   public void clearBatch() throws SQLException { try { this.statement.clearBatch(); } catch (SQLException e) { throw error(e); } }
   /**
    * The update counts come straight from the driver; a BatchUpdateException is a SQLException, so
    * it too goes through error before being rethrown.
    */
   public int[] executeBatch() throws SQLException { try { return this.statement.executeBatch(); } catch (SQLException e) { throw error(e); } }
   public boolean getMoreResults(int a0) throws SQLException { try { return this.statement.getMoreResults(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * Generated keys come back as a FilterResultSet too, or null when the driver gives none.
    */
   public ResultSet getGeneratedKeys() throws SQLException { try { return wrap(this.statement.getGeneratedKeys()); } catch (SQLException e) { throw error(e); } }
   public int executeUpdate(String a0, int a1) throws SQLException { try { return this.statement.executeUpdate(a0, a1); } catch (SQLException e) { throw error(e); } }
   public int executeUpdate(String a0, int[] a1) throws SQLException { try { return this.statement.executeUpdate(a0, a1); } catch (SQLException e) { throw error(e); } }
   public int executeUpdate(String a0, String[] a1) throws SQLException { try { return this.statement.executeUpdate(a0, a1); } catch (SQLException e) { throw error(e); } }
   public boolean execute(String a0, int a1) throws SQLException { try { return this.statement.execute(a0, a1); } catch (SQLException e) { throw error(e); } }
   public boolean execute(String a0, int[] a1) throws SQLException { try { return this.statement.execute(a0, a1); } catch (SQLException e) { throw error(e); } }
   public boolean execute(String a0, String[] a1) throws SQLException { try { return this.statement.execute(a0, a1); } catch (SQLException e) { throw error(e); } }
   public int getResultSetHoldability() throws SQLException { try { return this.statement.getResultSetHoldability(); } catch (SQLException e) { throw error(e); } }
   public boolean isClosed() throws SQLException { try { return this.statement.isClosed(); } catch (SQLException e) { throw error(e); } }
   public void setPoolable(boolean a0) throws SQLException { try { this.statement.setPoolable(a0); } catch (SQLException e) { throw error(e); } }
   public boolean isPoolable() throws SQLException { try { return this.statement.isPoolable(); } catch (SQLException e) { throw error(e); } }
   public void closeOnCompletion() throws SQLException { try { this.statement.closeOnCompletion(); } catch (SQLException e) { throw error(e); } }
   public boolean isCloseOnCompletion() throws SQLException { try { return this.statement.isCloseOnCompletion(); } catch (SQLException e) { throw error(e); } }
}
