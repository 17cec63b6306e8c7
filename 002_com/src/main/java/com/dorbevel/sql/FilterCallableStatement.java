package com.dorbevel.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * CallableStatement decorator of a FilterConnection.
 */
public class FilterCallableStatement extends FilterPreparedStatement implements CallableStatement {
   /**
    * The same object that the superclass holds as its prepared statement, kept with its callable
    * type so the methods below need no cast.
    */
   protected CallableStatement callableStatement;

   /**
    * The statement must be a CallableStatement made by the physical connection behind this
    * FilterConnection, since every call below goes straight to it.
    */
   public FilterCallableStatement(FilterConnection connection, CallableStatement statement) {
      super(connection, statement);
      this.callableStatement = statement;
   }

   /**
    * Each method below forwards to the delegate unchanged and passes any SQLException through the
    * inherited error(e) before throwing. Only the delegate's values are returned, never wrapped:
    * Blob, Clob, Array, Ref, streams and objects are the driver's own.
    */
   public void registerOutParameter(int a0, int a1) throws SQLException { try { this.callableStatement.registerOutParameter(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void registerOutParameter(int a0, int a1, int a2) throws SQLException { try { this.callableStatement.registerOutParameter(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   /**
    * Reports on the last getter called. Every getter here reads from the same delegate, so this
    * stays correct as long as no getter answers without calling it.
    */
   public boolean wasNull() throws SQLException { try { return this.callableStatement.wasNull(); } catch (SQLException e) { throw error(e); } }
   public String getString(int a0) throws SQLException { try { return this.callableStatement.getString(a0); } catch (SQLException e) { throw error(e); } }
   public boolean getBoolean(int a0) throws SQLException { try { return this.callableStatement.getBoolean(a0); } catch (SQLException e) { throw error(e); } }
   public byte getByte(int a0) throws SQLException { try { return this.callableStatement.getByte(a0); } catch (SQLException e) { throw error(e); } }
   public short getShort(int a0) throws SQLException { try { return this.callableStatement.getShort(a0); } catch (SQLException e) { throw error(e); } }
   public int getInt(int a0) throws SQLException { try { return this.callableStatement.getInt(a0); } catch (SQLException e) { throw error(e); } }
   public long getLong(int a0) throws SQLException { try { return this.callableStatement.getLong(a0); } catch (SQLException e) { throw error(e); } }
   public float getFloat(int a0) throws SQLException { try { return this.callableStatement.getFloat(a0); } catch (SQLException e) { throw error(e); } }
   public double getDouble(int a0) throws SQLException { try { return this.callableStatement.getDouble(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * Deprecated in CallableStatement but still part of the interface, so it is forwarded with its
    * scale argument like the rest.
    */
   public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { try { return this.callableStatement.getBigDecimal(a0, a1); } catch (SQLException e) { throw error(e); } }
   public byte[] getBytes(int a0) throws SQLException { try { return this.callableStatement.getBytes(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * Date, Time and Timestamp here are the java.sql types from the wildcard import. Adding a
    * java.util wildcard import would make Date ambiguous.
    */
   public Date getDate(int a0) throws SQLException { try { return this.callableStatement.getDate(a0); } catch (SQLException e) { throw error(e); } }
   public Time getTime(int a0) throws SQLException { try { return this.callableStatement.getTime(a0); } catch (SQLException e) { throw error(e); } }
   public Timestamp getTimestamp(int a0) throws SQLException { try { return this.callableStatement.getTimestamp(a0); } catch (SQLException e) { throw error(e); } }
   public Object getObject(int a0) throws SQLException { try { return this.callableStatement.getObject(a0); } catch (SQLException e) { throw error(e); } }
   public BigDecimal getBigDecimal(int a0) throws SQLException { try { return this.callableStatement.getBigDecimal(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * The type map decides how user-defined SQL types are mapped to Java classes for this call
    * only, not for the connection.
    */
   public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { try { return this.callableStatement.getObject(a0, a1); } catch (SQLException e) { throw error(e); } }
   public Ref getRef(int a0) throws SQLException { try { return this.callableStatement.getRef(a0); } catch (SQLException e) { throw error(e); } }
   public Blob getBlob(int a0) throws SQLException { try { return this.callableStatement.getBlob(a0); } catch (SQLException e) { throw error(e); } }
   public Clob getClob(int a0) throws SQLException { try { return this.callableStatement.getClob(a0); } catch (SQLException e) { throw error(e); } }
   public Array getArray(int a0) throws SQLException { try { return this.callableStatement.getArray(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * The driver uses the calendar's time zone to build the value. Without a calendar it uses the
    * default zone of the JVM.
    */
   public Date getDate(int a0, Calendar a1) throws SQLException { try { return this.callableStatement.getDate(a0, a1); } catch (SQLException e) { throw error(e); } }
   public Time getTime(int a0, Calendar a1) throws SQLException { try { return this.callableStatement.getTime(a0, a1); } catch (SQLException e) { throw error(e); } }
   public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { try { return this.callableStatement.getTimestamp(a0, a1); } catch (SQLException e) { throw error(e); } }
   /**
    * The type name is needed for user-defined and REF out parameters, where the SQL type code
    * alone is not enough.
    */
   public void registerOutParameter(int a0, int a1, String a2) throws SQLException { try { this.callableStatement.registerOutParameter(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   /**
    * The String overloads address parameters by name and are forwarded as they stand. Whether
    * names are accepted is up to the driver.
    */
   public void registerOutParameter(String a0, int a1) throws SQLException { try { this.callableStatement.registerOutParameter(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void registerOutParameter(String a0, int a1, int a2) throws SQLException { try { this.callableStatement.registerOutParameter(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void registerOutParameter(String a0, int a1, String a2) throws SQLException { try { this.callableStatement.registerOutParameter(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public URL getURL(int a0) throws SQLException { try { return this.callableStatement.getURL(a0); } catch (SQLException e) { throw error(e); } }
   public void setURL(String a0, URL a1) throws SQLException { try { this.callableStatement.setURL(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setNull(String a0, int a1) throws SQLException { try { this.callableStatement.setNull(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setBoolean(String a0, boolean a1) throws SQLException { try { this.callableStatement.setBoolean(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setByte(String a0, byte a1) throws SQLException { try { this.callableStatement.setByte(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setShort(String a0, short a1) throws SQLException { try { this.callableStatement.setShort(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setInt(String a0, int a1) throws SQLException { try { this.callableStatement.setInt(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setLong(String a0, long a1) throws SQLException { try { this.callableStatement.setLong(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setFloat(String a0, float a1) throws SQLException { try { this.callableStatement.setFloat(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setDouble(String a0, double a1) throws SQLException { try { this.callableStatement.setDouble(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setBigDecimal(String a0, BigDecimal a1) throws SQLException { try { this.callableStatement.setBigDecimal(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setString(String a0, String a1) throws SQLException { try { this.callableStatement.setString(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setBytes(String a0, byte[] a1) throws SQLException { try { this.callableStatement.setBytes(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setDate(String a0, Date a1) throws SQLException { try { this.callableStatement.setDate(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setTime(String a0, Time a1) throws SQLException { try { this.callableStatement.setTime(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setTimestamp(String a0, Timestamp a1) throws SQLException { try { this.callableStatement.setTimestamp(a0, a1); } catch (SQLException e) { throw error(e); } }
   /**
    * The int-length stream setters are kept beside the long-length ones and the ones without a
    * length. Each goes to the matching delegate overload, so the driver sees exactly the form the
    * caller used.
    */
   public void setAsciiStream(String a0, InputStream a1, int a2) throws SQLException { try { this.callableStatement.setAsciiStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setBinaryStream(String a0, InputStream a1, int a2) throws SQLException { try { this.callableStatement.setBinaryStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   /**
    * The fourth argument is the scale, used for DECIMAL and NUMERIC targets. The three-argument
    * form leaves the scale to the driver.
    */
   public void setObject(String a0, Object a1, int a2, int a3) throws SQLException { try { this.callableStatement.setObject(a0, a1, a2, a3); } catch (SQLException e) { throw error(e); } }
   public void setObject(String a0, Object a1, int a2) throws SQLException { try { this.callableStatement.setObject(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setObject(String a0, Object a1) throws SQLException { try { this.callableStatement.setObject(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setCharacterStream(String a0, Reader a1, int a2) throws SQLException { try { this.callableStatement.setCharacterStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setDate(String a0, Date a1, Calendar a2) throws SQLException { try { this.callableStatement.setDate(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setTime(String a0, Time a1, Calendar a2) throws SQLException { try { this.callableStatement.setTime(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setTimestamp(String a0, Timestamp a1, Calendar a2) throws SQLException { try { this.callableStatement.setTimestamp(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   /**
    * The type name is used when the null parameter is of a user-defined or REF type.
    */
   public void setNull(String a0, int a1, String a2) throws SQLException { try { this.callableStatement.setNull(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public String getString(String a0) throws SQLException { try { return this.callableStatement.getString(a0); } catch (SQLException e) { throw error(e); } }
   public boolean getBoolean(String a0) throws SQLException { try { return this.callableStatement.getBoolean(a0); } catch (SQLException e) { throw error(e); } }
   public byte getByte(String a0) throws SQLException { try { return this.callableStatement.getByte(a0); } catch (SQLException e) { throw error(e); } }
   public short getShort(String a0) throws SQLException { try { return this.callableStatement.getShort(a0); } catch (SQLException e) { throw error(e); } }
   public int getInt(String a0) throws SQLException { try { return this.callableStatement.getInt(a0); } catch (SQLException e) { throw error(e); } }
   public long getLong(String a0) throws SQLException { try { return this.callableStatement.getLong(a0); } catch (SQLException e) { throw error(e); } }
   public float getFloat(String a0) throws SQLException { try { return this.callableStatement.getFloat(a0); } catch (SQLException e) { throw error(e); } }
   public double getDouble(String a0) throws SQLException { try { return this.callableStatement.getDouble(a0); } catch (SQLException e) { throw error(e); } }
   public byte[] getBytes(String a0) throws SQLException { try { return this.callableStatement.getBytes(a0); } catch (SQLException e) { throw error(e); } }
   public Date getDate(String a0) throws SQLException { try { return this.callableStatement.getDate(a0); } catch (SQLException e) { throw error(e); } }
   public Time getTime(String a0) throws SQLException { try { return this.callableStatement.getTime(a0); } catch (SQLException e) { throw error(e); } }
   public Timestamp getTimestamp(String a0) throws SQLException { try { return this.callableStatement.getTimestamp(a0); } catch (SQLException e) { throw error(e); } }
   public Object getObject(String a0) throws SQLException { try { return this.callableStatement.getObject(a0); } catch (SQLException e) { throw error(e); } }
   public BigDecimal getBigDecimal(String a0) throws SQLException { try { return this.callableStatement.getBigDecimal(a0); } catch (SQLException e) { throw error(e); } }
   public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { try { return this.callableStatement.getObject(a0, a1); } catch (SQLException e) { throw error(e); } }
   public Ref getRef(String a0) throws SQLException { try { return this.callableStatement.getRef(a0); } catch (SQLException e) { throw error(e); } }
   public Blob getBlob(String a0) throws SQLException { try { return this.callableStatement.getBlob(a0); } catch (SQLException e) { throw error(e); } }
   public Clob getClob(String a0) throws SQLException { try { return this.callableStatement.getClob(a0); } catch (SQLException e) { throw error(e); } }
   public Array getArray(String a0) throws SQLException { try { return this.callableStatement.getArray(a0); } catch (SQLException e) { throw error(e); } }
   public Date getDate(String a0, Calendar a1) throws SQLException { try { return this.callableStatement.getDate(a0, a1); } catch (SQLException e) { throw error(e); } }
   public Time getTime(String a0, Calendar a1) throws SQLException { try { return this.callableStatement.getTime(a0, a1); } catch (SQLException e) { throw error(e); } }
   public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { try { return this.callableStatement.getTimestamp(a0, a1); } catch (SQLException e) { throw error(e); } }
   public URL getURL(String a0) throws SQLException { try { return this.callableStatement.getURL(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * RowId, NClob, SQLXML and the N-string methods come from JDBC 4.0. A driver written for an
    * older level may throw here, and that error goes through error(e) like any other.
    */
   public RowId getRowId(int a0) throws SQLException { try { return this.callableStatement.getRowId(a0); } catch (SQLException e) { throw error(e); } }
   public RowId getRowId(String a0) throws SQLException { try { return this.callableStatement.getRowId(a0); } catch (SQLException e) { throw error(e); } }
   public void setRowId(String a0, RowId a1) throws SQLException { try { this.callableStatement.setRowId(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setNString(String a0, String a1) throws SQLException { try { this.callableStatement.setNString(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setNCharacterStream(String a0, Reader a1, long a2) throws SQLException { try { this.callableStatement.setNCharacterStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setNClob(String a0, NClob a1) throws SQLException { try { this.callableStatement.setNClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setClob(String a0, Reader a1, long a2) throws SQLException { try { this.callableStatement.setClob(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setBlob(String a0, InputStream a1, long a2) throws SQLException { try { this.callableStatement.setBlob(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setNClob(String a0, Reader a1, long a2) throws SQLException { try { this.callableStatement.setNClob(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public NClob getNClob(int a0) throws SQLException { try { return this.callableStatement.getNClob(a0); } catch (SQLException e) { throw error(e); } }
   public NClob getNClob(String a0) throws SQLException { try { return this.callableStatement.getNClob(a0); } catch (SQLException e) { throw error(e); } }
   public void setSQLXML(String a0, SQLXML a1) throws SQLException { try { this.callableStatement.setSQLXML(a0, a1); } catch (SQLException e) { throw error(e); } }
   public SQLXML getSQLXML(int a0) throws SQLException { try { return this.callableStatement.getSQLXML(a0); } catch (SQLException e) { throw error(e); } }
   public SQLXML getSQLXML(String a0) throws SQLException { try { return this.callableStatement.getSQLXML(a0); } catch (SQLException e) { throw error(e); } }
   public String getNString(int a0) throws SQLException { try { return this.callableStatement.getNString(a0); } catch (SQLException e) { throw error(e); } }
   public String getNString(String a0) throws SQLException { try { return this.callableStatement.getNString(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * The returned reader belongs to the delegate and is read straight from the driver. It is only
    * valid while the statement is open.
    */
   public Reader getNCharacterStream(int a0) throws SQLException { try { return this.callableStatement.getNCharacterStream(a0); } catch (SQLException e) { throw error(e); } }
   public Reader getNCharacterStream(String a0) throws SQLException { try { return this.callableStatement.getNCharacterStream(a0); } catch (SQLException e) { throw error(e); } }
   public Reader getCharacterStream(int a0) throws SQLException { try { return this.callableStatement.getCharacterStream(a0); } catch (SQLException e) { throw error(e); } }
   public Reader getCharacterStream(String a0) throws SQLException { try { return this.callableStatement.getCharacterStream(a0); } catch (SQLException e) { throw error(e); } }
   public void setBlob(String a0, Blob a1) throws SQLException { try { this.callableStatement.setBlob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setClob(String a0, Clob a1) throws SQLException { try { this.callableStatement.setClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setAsciiStream(String a0, InputStream a1, long a2) throws SQLException { try { this.callableStatement.setAsciiStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setBinaryStream(String a0, InputStream a1, long a2) throws SQLException { try { this.callableStatement.setBinaryStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setCharacterStream(String a0, Reader a1, long a2) throws SQLException { try { this.callableStatement.setCharacterStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void setAsciiStream(String a0, InputStream a1) throws SQLException { try { this.callableStatement.setAsciiStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setBinaryStream(String a0, InputStream a1) throws SQLException { try { this.callableStatement.setBinaryStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setCharacterStream(String a0, Reader a1) throws SQLException { try { this.callableStatement.setCharacterStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setNCharacterStream(String a0, Reader a1) throws SQLException { try { this.callableStatement.setNCharacterStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setClob(String a0, Reader a1) throws SQLException { try { this.callableStatement.setClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setBlob(String a0, InputStream a1) throws SQLException { try { this.callableStatement.setBlob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void setNClob(String a0, Reader a1) throws SQLException { try { this.callableStatement.setNClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   /**
    * Converts the value to the requested class in the driver. Conversions the driver does not
    * support come back as a SQLException.
    */
   public <T> T getObject(int a0, Class<T> a1) throws SQLException { try { return this.callableStatement.getObject(a0, a1); } catch (SQLException e) { throw error(e); } }
   public <T> T getObject(String a0, Class<T> a1) throws SQLException { try { return this.callableStatement.getObject(a0, a1); } catch (SQLException e) { throw error(e); } }
}
