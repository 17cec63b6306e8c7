/*
 * Implements JDBC Connection by forwarding each call to the object held in the inherited m_target
 * field, which the constructor passes, together with a parent proxy, to SQLBCELProxy. Calls that
 * create a Statement, PreparedStatement or CallableStatement pass the driver's result through
 * getProxyForReturnedObject before returning it. Metadata, savepoints, warnings, type maps and
 * plain values come back unchanged. Every SQLException goes first to handleSQLException; methods
 * with a return value then rethrow it, while void methods rethrow nothing themselves. The class is
 * abstract, so Connection methods it does not define, such as createClob, isValid or unwrap, have
 * to come from a concrete subclass.
 */
package com.dorbevel.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;

public abstract class ConnectionBCELProxy extends SQLBCELProxy implements Connection {
   /**
    * Passes both arguments straight to SQLBCELProxy with no type check. If the target object has
    * the wrong type, that shows up only as a ClassCastException on the first forwarded call,
    * because every method here casts m_target on each use.
    */
   protected ConnectionBCELProxy(Object p_connection, SQLBCELProxy p_parentPair) {
      super(p_connection, p_parentPair);
   }

   /**
    * Casts m_target to FilterConnection, so this lookup requires the target to be one.
    * getPhysicalConnection then runs that wrapper's closed check and follows any nested
    * FilterConnection chain down to the driver connection. For a target A wrapping B wrapping
    * driver D, the result is D, not A.
    */
   protected Object getInvocationTargetObject() throws SQLException {
      return ((FilterConnection)this.m_target).getPhysicalConnection();
   }

   public Statement createStatement() throws SQLException {
      try {
         // The driver's statement is not returned as is: getProxyForReturnedObject receives it,
         // and its result is cast back to Statement. That method therefore has to return something
         // implementing Statement, or the cast throws ClassCastException.
         return (Statement)this.getProxyForReturnedObject(((Connection)this.m_target).createStatement());
      } catch (SQLException e) {
         // The hook runs before the rethrow, so if handleSQLException itself throws, that
         // exception replaces e for the caller.
         this.handleSQLException(e);
         throw e;
      }
   }

   public PreparedStatement prepareStatement(String sql) throws SQLException {
      try {
         return (PreparedStatement)this.getProxyForReturnedObject(((Connection)this.m_target).prepareStatement(sql));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public CallableStatement prepareCall(String sql) throws SQLException {
      try {
         return (CallableStatement)this.getProxyForReturnedObject(((Connection)this.m_target).prepareCall(sql));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   /**
    * Plain values such as the translated SQL text go back unwrapped; only statement-creating calls
    * pass through getProxyForReturnedObject.
    */
   public String nativeSQL(String sql) throws SQLException {
      try {
         return ((Connection)this.m_target).nativeSQL(sql);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void setAutoCommit(boolean autoCommit) throws SQLException {
      try {
         ((Connection)this.m_target).setAutoCommit(autoCommit);
      } catch (SQLException e) {
         // Unlike the getters, this catch block ends without throw e, so a failed call returns
         // normally unless handleSQLException throws. The same shape is used by commit, both
         // rollback methods, close, setReadOnly, setCatalog, setTransactionIsolation,
         // clearWarnings, setTypeMap, setHoldability and releaseSavepoint.
         this.handleSQLException(e);
      }

   }

   public boolean getAutoCommit() throws SQLException {
      try {
         return ((Connection)this.m_target).getAutoCommit();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void commit() throws SQLException {
      try {
         ((Connection)this.m_target).commit();
      } catch (SQLException e) {
         this.handleSQLException(e);
      }

   }

   public void rollback() throws SQLException {
      try {
         ((Connection)this.m_target).rollback();
      } catch (SQLException e) {
         this.handleSQLException(e);
      }

   }

   /**
    * Forwards close to the target only. Nothing here marks this proxy as closed, so isClosed
    * afterwards reports whatever the target says.
    */
   public void close() throws SQLException {
      try {
         ((Connection)this.m_target).close();
      } catch (SQLException e) {
         this.handleSQLException(e);
      }

   }

   public boolean isClosed() throws SQLException {
      try {
         return ((Connection)this.m_target).isClosed();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   /**
    * The metadata object comes straight from the target and is not passed through
    * getProxyForReturnedObject.
    */
   public DatabaseMetaData getMetaData() throws SQLException {
      try {
         return ((Connection)this.m_target).getMetaData();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void setReadOnly(boolean readOnly) throws SQLException {
      try {
         ((Connection)this.m_target).setReadOnly(readOnly);
      } catch (SQLException e) {
         this.handleSQLException(e);
      }

   }

   public boolean isReadOnly() throws SQLException {
      try {
         return ((Connection)this.m_target).isReadOnly();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void setCatalog(String catalog) throws SQLException {
      try {
         ((Connection)this.m_target).setCatalog(catalog);
      } catch (SQLException e) {
         this.handleSQLException(e);
      }

   }

   public String getCatalog() throws SQLException {
      try {
         return ((Connection)this.m_target).getCatalog();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void setTransactionIsolation(int level) throws SQLException {
      try {
         ((Connection)this.m_target).setTransactionIsolation(level);
      } catch (SQLException e) {
         this.handleSQLException(e);
      }

   }

   public int getTransactionIsolation() throws SQLException {
      try {
         return ((Connection)this.m_target).getTransactionIsolation();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public SQLWarning getWarnings() throws SQLException {
      try {
         return ((Connection)this.m_target).getWarnings();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void clearWarnings() throws SQLException {
      try {
         ((Connection)this.m_target).clearWarnings();
      } catch (SQLException e) {
         this.handleSQLException(e);
      }

   }

   /**
    * The ResultSet type and concurrency ints are forwarded unchecked, so rejecting an unsupported
    * combination is left to the target.
    */
   public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
      try {
         return (Statement)this.getProxyForReturnedObject(((Connection)this.m_target).createStatement(resultSetType, resultSetConcurrency));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
      try {
         return (PreparedStatement)this.getProxyForReturnedObject(((Connection)this.m_target).prepareStatement(sql, resultSetType, resultSetConcurrency));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
      try {
         return (CallableStatement)this.getProxyForReturnedObject(((Connection)this.m_target).prepareCall(sql, resultSetType, resultSetConcurrency));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   /**
    * Raw Map types match Connection's generic type-map methods through erasure. This class passes
    * the map reference through in both directions without copying it.
    */
   public Map getTypeMap() throws SQLException {
      try {
         return ((Connection)this.m_target).getTypeMap();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void setTypeMap(Map map) throws SQLException {
      try {
         ((Connection)this.m_target).setTypeMap(map);
      } catch (SQLException e) {
         this.handleSQLException(e);
      }

   }

   public void setHoldability(int holdability) throws SQLException {
      try {
         ((Connection)this.m_target).setHoldability(holdability);
      } catch (SQLException e) {
         this.handleSQLException(e);
      }

   }

   public int getHoldability() throws SQLException {
      try {
         return ((Connection)this.m_target).getHoldability();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   /**
    * Savepoints are returned unwrapped, and rollback(Savepoint) and releaseSavepoint hand the
    * caller's object straight back to the target. The target therefore receives the same Savepoint
    * instance it created.
    */
   public Savepoint setSavepoint() throws SQLException {
      try {
         return ((Connection)this.m_target).setSavepoint();
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public Savepoint setSavepoint(String name) throws SQLException {
      try {
         return ((Connection)this.m_target).setSavepoint(name);
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public void rollback(Savepoint savepoint) throws SQLException {
      try {
         ((Connection)this.m_target).rollback(savepoint);
      } catch (SQLException e) {
         this.handleSQLException(e);
      }

   }

   public void releaseSavepoint(Savepoint savepoint) throws SQLException {
      try {
         ((Connection)this.m_target).releaseSavepoint(savepoint);
      } catch (SQLException e) {
         this.handleSQLException(e);
      }

   }

   public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
      try {
         return (Statement)this.getProxyForReturnedObject(((Connection)this.m_target).createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
      try {
         return (PreparedStatement)this.getProxyForReturnedObject(((Connection)this.m_target).prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
      try {
         return (CallableStatement)this.getProxyForReturnedObject(((Connection)this.m_target).prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   /**
    * The key-generation flag is handed over as is, and the resulting statement still goes through
    * getProxyForReturnedObject like every other statement-creating overload in this class.
    */
   public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
      try {
         return (PreparedStatement)this.getProxyForReturnedObject(((Connection)this.m_target).prepareStatement(sql, autoGeneratedKeys));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
      try {
         return (PreparedStatement)this.getProxyForReturnedObject(((Connection)this.m_target).prepareStatement(sql, columnIndexes));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }

   public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
      try {
         return (PreparedStatement)this.getProxyForReturnedObject(((Connection)this.m_target).prepareStatement(sql, columnNames));
      } catch (SQLException e) {
         this.handleSQLException(e);
         throw e;
      }
   }
}
