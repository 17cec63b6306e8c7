/*
 * Wraps a JDBC Connection held in the connection field and forwards each Connection method to it.
 * A null field counts as closed: isClosed reports true, close does nothing, isValid gives false,
 * and most other calls go through intercept, which throws. Failures from the wrapped connection
 * pass through handleSQLException, a hook that by default rethrows, before being rethrown. Most
 * statement-creating calls return FilterStatement, FilterPreparedStatement or
 * FilterCallableStatement objects built around the driver's statement and this wrapper. Wrappers
 * can nest, and getPhysicalConnection and getCoreConnection walk such a chain to the innermost
 * non-filter connection.
 */
package com.dorbevel.sql;

import com.dorbevel.util.SystemUtils;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class FilterConnection implements Connection {
   /**
    * Read once when the class loads, from the system setting named debugBatch with false as the
    * fallback. Because the field is static final, later changes to that setting do not affect it.
    */
   public static final boolean DEBUG = SystemUtils.getSystemBoolean("debugBatch", false);
   protected Connection connection;
   /**
    * Created empty in the constructor rather than at declaration, so it is non-null for every
    * instance built through that constructor.
    */
   protected Map customStatements;
   protected String lastUsedName;
   protected PreparedStatement lastUsedStatement;
   protected boolean _hasBatch = false;
   protected boolean _delayUntilCommit = true;

   /**
    * The argument is stored without a null check. Passing null yields a wrapper that every
    * closed-aware method treats as already released.
    */
   public FilterConnection(Connection connection) {
      this.customStatements = new HashMap();
      this.connection = connection;
   }

   public boolean isClosed() throws SQLException {
      try {
         // A null connection returns true before intercept runs, so asking a released wrapper
         // whether it is closed never throws.
         if (this.connection == null) {
            return true;
         } else {
            this.intercept();
            return this.connection.isClosed();
         }
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void close() throws SQLException {
      try {
         // This null check makes close on a released wrapper a no-op rather than an error. A
         // successful close does not clear the field, so intercept keeps passing afterwards and
         // further calls still reach the wrapped connection.
         if (this.connection != null) {
            this.intercept();
            this.connection.close();
         }

      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void setAutoCommit(boolean commit) throws SQLException {
      try {
         // Setters call intercept without their own null test, so a released wrapper fails here
         // with the closed message. Because intercept sits inside the try, that exception also
         // passes through handleSQLException.
         this.intercept();
         this.connection.setAutoCommit(commit);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public DatabaseMetaData getMetaData() throws SQLException {
      try {
         this.intercept();
         return this.connection.getMetaData();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public int getTransactionIsolation() throws SQLException {
      try {
         this.intercept();
         return this.connection.getTransactionIsolation();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public boolean getAutoCommit() throws SQLException {
      try {
         this.intercept();
         return this.connection.getAutoCommit();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void setTransactionIsolation(int level) throws SQLException {
      try {
         this.intercept();
         this.connection.setTransactionIsolation(level);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public Map getTypeMap() throws SQLException {
      try {
         this.intercept();
         return this.connection.getTypeMap();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void setTypeMap(Map map) throws SQLException {
      try {
         this.intercept();
         this.connection.setTypeMap(map);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public SQLWarning getWarnings() throws SQLException {
      try {
         this.intercept();
         return this.connection.getWarnings();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public String getCatalog() throws SQLException {
      try {
         this.intercept();
         return this.connection.getCatalog();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void rollback() throws SQLException {
      try {
         this.intercept();
         this.connection.rollback();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   /**
    * With the default handleSQLException, the caller receives the driver's original SQLException
    * object, since the hook rethrows e itself.
    */
   public void commit() throws SQLException {
      try {
         this.intercept();
         this.connection.commit();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void clearWarnings() throws SQLException {
      try {
         this.intercept();
         this.connection.clearWarnings();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public PreparedStatement prepareStatement(String statement) throws SQLException {
      try {
         this.intercept();
         // The driver statement is wrapped with this FilterConnection as its owner. If the driver
         // call throws, no wrapper is built and the exception goes through the hook.
         return new FilterPreparedStatement(this, this.connection.prepareStatement(statement));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public PreparedStatement prepareStatement(String statement, int resultSetType, int resultSetConcurrency) throws SQLException {
      try {
         this.intercept();
         return new FilterPreparedStatement(this, this.connection.prepareStatement(statement, resultSetType, resultSetConcurrency));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
      try {
         this.intercept();
         return new FilterStatement(this, this.connection.createStatement(resultSetType, resultSetConcurrency));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public Statement createStatement() throws SQLException {
      try {
         this.intercept();
         return new FilterStatement(this, this.connection.createStatement());
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public CallableStatement prepareCall(String call, int resultSetType, int resultSetConcurrency) throws SQLException {
      try {
         this.intercept();
         return new FilterCallableStatement(this, this.connection.prepareCall(call, resultSetType, resultSetConcurrency));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public CallableStatement prepareCall(String call) throws SQLException {
      try {
         this.intercept();
         return new FilterCallableStatement(this, this.connection.prepareCall(call));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void setCatalog(String catalog) throws SQLException {
      try {
         this.intercept();
         this.connection.setCatalog(catalog);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void setReadOnly(boolean readOnly) throws SQLException {
      try {
         this.intercept();
         this.connection.setReadOnly(readOnly);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public boolean isReadOnly() throws SQLException {
      try {
         this.intercept();
         return this.connection.isReadOnly();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public String nativeSQL(String sql) throws SQLException {
      try {
         this.intercept();
         return this.connection.nativeSQL(sql);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   // Fails every call once the wrapped connection has been released.
   protected void intercept() throws SQLException {
      if (this.connection == null) {
         // The message embeds this wrapper's toString, so the released layer of a nested chain can
         // be told apart from the others.
         throw new SQLException("Connection was closed (" + this + ")");
      }
   }

   /**
    * Default hook rethrows the same exception, so the throw e that follows each call to it is
    * reached only when an override returns normally. An override may also throw a different
    * SQLException, which then replaces the original.
    */
   protected void handleSQLException(SQLException e) throws SQLException {
      throw e;
   }

   /**
    * Shorthand that passes true, so failures met while walking the chain go through the hooks of
    * the levels that catch them.
    */
   protected Connection getPhysicalConnection() throws SQLException {
      return this.getPhysicalConnection(true);
   }

   protected Connection getPhysicalConnection(boolean handleException) throws SQLException {
      // intercept runs outside the try, so when this level is released, its SQLException skips
      // this level's hook even if handleException is true. Example: A wraps B wraps driver D, and
      // A.getPhysicalConnection(true) normally returns D. If B's field is null, B throws from
      // intercept, and only A.handleSQLException sees the exception.
      this.intercept();

      try {
         // Recurses while the wrapped object is itself a FilterConnection, passing the same flag
         // down. With true, every level that catches the exception runs its hook, innermost first,
         // before the exception reaches the caller.
         return (Connection)(this.connection instanceof FilterConnection ? ((FilterConnection)this.connection).getPhysicalConnection(handleException) : this.connection);
      } catch (SQLException e) {
         if (handleException) {
            this.handleSQLException(e);
         }

         throw e;
      }
   }

   /**
    * Returns the immediate wrapped object with no closed check; it may be null or another
    * FilterConnection. getCoreConnection relies on it to walk the chain.
    */
   public Connection getWrappedConnection() {
      return this.connection;
   }

   // Unwraps nested filter connections down to the innermost one.
   public static Connection getCoreConnection(Connection connection) {
      // The loop stops at the first object that is not a FilterConnection. Because null is not an
      // instance of anything, a null argument or a chain whose innermost field is null yields
      // null. Unlike getPhysicalConnection, this never throws.
      while(connection instanceof FilterConnection) {
         connection = ((FilterConnection)connection).getWrappedConnection();
      }

      return connection;
   }

   public Statement createStatement(int resultSetType, int resultSetConcurrency, int holdability) throws SQLException {
      try {
         this.intercept();
         return new FilterStatement(this, this.connection.createStatement(resultSetType, resultSetConcurrency, holdability));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public PreparedStatement prepareStatement(String statement, int resultSetType, int resultSetConcurrency, int holdability) throws SQLException {
      try {
         this.intercept();
         return new FilterPreparedStatement(this, this.connection.prepareStatement(statement, resultSetType, resultSetConcurrency, holdability));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public PreparedStatement prepareStatement(String statement, int[] columnIndexes) throws SQLException {
      try {
         this.intercept();
         return new FilterPreparedStatement(this, this.connection.prepareStatement(statement, columnIndexes));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public CallableStatement prepareCall(String call, int resultSetType, int resultSetConcurrency, int holdability) throws SQLException {
      try {
         this.intercept();
         return new FilterCallableStatement(this, this.connection.prepareCall(call, resultSetType, resultSetConcurrency, holdability));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
      try {
         this.intercept();
         return this.connection.prepareStatement(sql, columnNames);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
      try {
         this.intercept();
         return this.connection.prepareStatement(sql, autoGeneratedKeys);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void releaseSavepoint(Savepoint savepoint) throws SQLException {
      try {
         this.intercept();
         this.connection.releaseSavepoint(savepoint);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void rollback(Savepoint savepoint) throws SQLException {
      try {
         this.intercept();
         this.connection.rollback(savepoint);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public int getHoldability() throws SQLException {
      try {
         this.intercept();
         return this.connection.getHoldability();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void setHoldability(int mode) throws SQLException {
      try {
         this.intercept();
         this.connection.setHoldability(mode);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public Savepoint setSavepoint(String savepoint) throws SQLException {
      try {
         this.intercept();
         return this.connection.setSavepoint(savepoint);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public Savepoint setSavepoint() throws SQLException {
      try {
         this.intercept();
         return this.connection.setSavepoint();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   /**
    * The one-line delegators keep the same order as the longer methods: intercept, forward, hook,
    * rethrow.
    */
   public Clob createClob() throws SQLException { try { this.intercept(); return this.connection.createClob(); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   public Blob createBlob() throws SQLException { try { this.intercept(); return this.connection.createBlob(); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   public NClob createNClob() throws SQLException { try { this.intercept(); return this.connection.createNClob(); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   public SQLXML createSQLXML() throws SQLException { try { this.intercept(); return this.connection.createSQLXML(); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   public Array createArrayOf(String typeName, Object[] elements) throws SQLException { try { this.intercept(); return this.connection.createArrayOf(typeName, elements); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   public Struct createStruct(String typeName, Object[] attributes) throws SQLException { try { this.intercept(); return this.connection.createStruct(typeName, attributes); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   /**
    * A released wrapper gives false instead of throwing, and exceptions from the driver's isValid
    * bypass handleSQLException. The timeout is forwarded unchecked, so its meaning and range are
    * left to the driver.
    */
   public boolean isValid(int timeout) throws SQLException { return this.connection != null && this.connection.isValid(timeout); }

   public void setClientInfo(String name, String value) throws SQLClientInfoException {
      // Connection declares only SQLClientInfoException here, so intercept and handleSQLException,
      // which throw plain SQLException, are not used. A released wrapper fails with a null
      // failed-properties map, and driver errors skip the hook.
      if (this.connection == null) throw new SQLClientInfoException("Connection was closed (" + this + ")", null);
      this.connection.setClientInfo(name, value);
   }

   public void setClientInfo(Properties properties) throws SQLClientInfoException {
      if (this.connection == null) throw new SQLClientInfoException("Connection was closed (" + this + ")", null);
      this.connection.setClientInfo(properties);
   }

   public String getClientInfo(String name) throws SQLException { try { this.intercept(); return this.connection.getClientInfo(name); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   public Properties getClientInfo() throws SQLException { try { this.intercept(); return this.connection.getClientInfo(); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   public void setSchema(String schema) throws SQLException { try { this.intercept(); this.connection.setSchema(schema); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   public String getSchema() throws SQLException { try { this.intercept(); return this.connection.getSchema(); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   /**
    * abort also requires an unreleased wrapper: a null field throws from intercept rather than
    * making abort a no-op.
    */
   public void abort(Executor executor) throws SQLException { try { this.intercept(); this.connection.abort(executor); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { try { this.intercept(); this.connection.setNetworkTimeout(executor, milliseconds); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   public int getNetworkTimeout() throws SQLException { try { this.intercept(); return this.connection.getNetworkTimeout(); } catch (SQLException e) { this.handleSQLException(e); throw e; } }

   public <T> T unwrap(Class<T> iface) throws SQLException {
      // This check comes before intercept, so asking for a type this wrapper already is, such as
      // Connection or FilterConnection, returns this wrapper even after release.
      // unwrap(Connection.class) therefore never reaches the driver connection. Other types go to
      // the wrapped connection, whose own rules decide the result.
      if (iface.isInstance(this)) return iface.cast(this);
      this.intercept();
      return this.connection.unwrap(iface);
   }

   public boolean isWrapperFor(Class<?> iface) throws SQLException {
      // Follows the same order as unwrap: own types give true, and for anything else a released
      // wrapper gives false, with no exception and no hook call.
      return iface.isInstance(this) || (this.connection != null && this.connection.isWrapperFor(iface));
   }
}
