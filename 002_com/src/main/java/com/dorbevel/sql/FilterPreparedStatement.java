package com.dorbevel.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * PreparedStatement decorator of a FilterConnection.
 */
public class FilterPreparedStatement extends FilterStatement implements PreparedStatement {
   /**
    * The same object that the superclass holds as its statement, kept with its prepared type so
    * the methods below need no cast.
    */
   protected PreparedStatement preparedStatement;

   public FilterPreparedStatement(FilterConnection connection, PreparedStatement statement) {
      super(connection, statement);
      this.preparedStatement = statement;
   }

   /**
    * Of the methods here, only this one wraps its result, so a query result stays tied to this
    * filter. After execute(), results are reached through the inherited getResultSet.
    */
   public ResultSet executeQuery() throws SQLException { try { return wrap(this.preparedStatement.executeQuery()); } catch (SQLException e) { throw error(e); } }
   /**
    * The update count is an int. Each SQLException, here as elsewhere, goes through the inherited
    * error(e) before it is thrown.
    */
   public int executeUpdate() throws SQLException { try { return this.preparedStatement.executeUpdate(); } catch (SQLException e) { throw error(e); } }
   public void setNull(int a0, int a1) throws SQLException { try { this.preparedStatement.setNull(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setBoolean(int a0, boolean a1) throws SQLException { try { this.preparedStatement.setBoolean(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setByte(int a0, byte a1) throws SQLException { try { this.preparedStatement.setByte(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setShort(int a0, short a1) throws SQLException { try { this.preparedStatement.setShort(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setInt(int a0, int a1) throws SQLException { try { this.preparedStatement.setInt(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setLong(int a0, long a1) throws SQLException { try { this.preparedStatement.setLong(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setFloat(int a0, float a1) throws SQLException { try { this.preparedStatement.setFloat(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setDouble(int a0, double a1) throws SQLException { try { this.preparedStatement.setDouble(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setBigDecimal(int a0, BigDecimal a1) throws SQLException { try { this.preparedStatement.setBigDecimal(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setString(int a0, String a1) throws SQLException { try { this.preparedStatement.setString(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setBytes(int a0, byte[] a1) throws SQLException { try { this.preparedStatement.setBytes(a0, a1); } catch (SQLException e) { throw error(e); } }
   /**
    * Date, Time and Timestamp are the java.sql types from the wildcard import, because java.util
    * imports only Calendar and Map by name.
    */
   public void setDate(int a0, Date a1) throws SQLException { try { this.preparedStatement.setDate(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setTime(int a0, Time a1) throws SQLException { try { this.preparedStatement.setTime(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setTimestamp(int a0, Timestamp a1) throws SQLException { try { this.preparedStatement.setTimestamp(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setAsciiStream(int a0, InputStream a1, int a2) throws SQLException { try { this.preparedStatement.setAsciiStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   /**
    * Deprecated in PreparedStatement but required by the interface, so it is forwarded unchanged.
    */
   public void setUnicodeStream(int a0, InputStream a1, int a2) throws SQLException { try { this.preparedStatement.setUnicodeStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setBinaryStream(int a0, InputStream a1, int a2) throws SQLException { try { this.preparedStatement.setBinaryStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   /**
    * Clears only the delegate's parameter values. Batches added with addBatch are kept.
    */
   public void clearParameters() throws SQLException { try { this.preparedStatement.clearParameters(); } catch (SQLException e) { throw error(e); } }
   public void setObject(int a0, Object a1, int a2) throws SQLException { try { this.preparedStatement.setObject(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setObject(int a0, Object a1) throws SQLException { try { this.preparedStatement.setObject(a0, a1); } catch (SQLException e) { throw error(e); } }
   public boolean execute() throws SQLException { try { return this.preparedStatement.execute(); } catch (SQLException e) { throw error(e); } }
   /**
    * Adds the parameters set so far as one batch entry. They stay set for the next entry until
    * they are changed or cleared.
    */
   public void addBatch() throws SQLException { try { this.preparedStatement.addBatch(); } catch (SQLException e) { throw error(e); } }
   public void setCharacterStream(int a0, Reader a1, int a2) throws SQLException { try { this.preparedStatement.setCharacterStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setRef(int a0, Ref a1) throws SQLException { try { this.preparedStatement.setRef(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setBlob(int a0, Blob a1) throws SQLException { try { this.preparedStatement.setBlob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setClob(int a0, Clob a1) throws SQLException { try { this.preparedStatement.setClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setArray(int a0, Array a1) throws SQLException { try { this.preparedStatement.setArray(a0, a1); } catch (SQLException e) { throw error(e); } }
   /**
    * Returned as the driver gives it. JDBC lets this be null when the driver cannot describe the
    * columns before execution.
    */
   public ResultSetMetaData getMetaData() throws SQLException { try { return this.preparedStatement.getMetaData(); } catch (SQLException e) { throw error(e); } }
   public void setDate(int a0, Date a1, Calendar a2) throws SQLException { try { this.preparedStatement.setDate(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setTime(int a0, Time a1, Calendar a2) throws SQLException { try { this.preparedStatement.setTime(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setTimestamp(int a0, Timestamp a1, Calendar a2) throws SQLException { try { this.preparedStatement.setTimestamp(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setNull(int a0, int a1, String a2) throws SQLException { try { this.preparedStatement.setNull(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setURL(int a0, URL a1) throws SQLException { try { this.preparedStatement.setURL(a0, a1); } catch (SQLException e) { throw error(e); } }
   public ParameterMetaData getParameterMetaData() throws SQLException { try { return this.preparedStatement.getParameterMetaData(); } catch (SQLException e) { throw error(e); } }
   public void setRowId(int a0, RowId a1) throws SQLException { try { this.preparedStatement.setRowId(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setNString(int a0, String a1) throws SQLException { try { this.preparedStatement.setNString(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setNCharacterStream(int a0, Reader a1, long a2) throws SQLException { try { this.preparedStatement.setNCharacterStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setNClob(int a0, NClob a1) throws SQLException { try { this.preparedStatement.setNClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setClob(int a0, Reader a1, long a2) throws SQLException { try { this.preparedStatement.setClob(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setBlob(int a0, InputStream a1, long a2) throws SQLException { try { this.preparedStatement.setBlob(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setNClob(int a0, Reader a1, long a2) throws SQLException { try { this.preparedStatement.setNClob(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setSQLXML(int a0, SQLXML a1) throws SQLException { try { this.preparedStatement.setSQLXML(a0, a1); } catch (SQLException e) { throw error(e); } }
   /**
    * The fourth argument is the scale for DECIMAL and NUMERIC targets. The other setObject forms
    * leave it to the driver.
    */
   public void setObject(int a0, Object a1, int a2, int a3) throws SQLException { try { this.preparedStatement.setObject(a0, a1, a2, a3); } catch (SQLException e) { throw error(e); } }
   /**
    * The long-length and no-length stream setters each go to the matching delegate overload. A
    * driver written for an older JDBC level may throw on them.
    */
   public void setAsciiStream(int a0, InputStream a1, long a2) throws SQLException { try { this.preparedStatement.setAsciiStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setBinaryStream(int a0, InputStream a1, long a2) throws SQLException { try { this.preparedStatement.setBinaryStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setCharacterStream(int a0, Reader a1, long a2) throws SQLException { try { this.preparedStatement.setCharacterStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setAsciiStream(int a0, InputStream a1) throws SQLException { try { this.preparedStatement.setAsciiStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setBinaryStream(int a0, InputStream a1) throws SQLException { try { this.preparedStatement.setBinaryStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setCharacterStream(int a0, Reader a1) throws SQLException { try { this.preparedStatement.setCharacterStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setNCharacterStream(int a0, Reader a1) throws SQLException { try { this.preparedStatement.setNCharacterStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setClob(int a0, Reader a1) throws SQLException { try { this.preparedStatement.setClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setBlob(int a0, InputStream a1) throws SQLException { try { this.preparedStatement.setBlob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setNClob(int a0, Reader a1) throws SQLException { try { this.preparedStatement.setNClob(a0, a1); } catch (SQLException e) { throw error(e); } }
}
