/*
 * Wraps a JDBC result set and forwards most ResultSet calls to the proxied target. An SQLException
 * from the target goes to handleSQLException before it can reach the caller. The constructor hands
 * the target and parent proxy to SQLBCELProxy; the forwarding methods then cast the shared
 * m_target field to ResultSet on each call. getInvocationTargetObject instead treats that same
 * field as a FilterResultSet and reaches its physical result set. Returned values pass back
 * unchanged, except the Statement from getStatement, which goes through getProxyForReturnedObject.
 */
package com.dorbevel.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The target held in m_target must implement ResultSet for the forwarding methods and be a
 * FilterResultSet for getInvocationTargetObject. A target that fails either cast makes that call
 * throw ClassCastException instead of SQLException, and that exception never passes through
 * handleSQLException.
 */
public abstract class ResultSetBCELProxy extends SQLBCELProxy implements ResultSet
{
  /**
   * Construct this object
   */
  protected ResultSetBCELProxy(Object proxiedObject, SQLBCELProxy parentProxy)
  {
    // Both arguments go to SQLBCELProxy unchanged and nothing is type-checked here, so a target of
    // the wrong type fails only on its first use.
    super(proxiedObject, parentProxy);
  }

  /**
   * Returns the physical result set behind the FilterResultSet held in m_target, so whatever uses
   * this target reaches past the filter layer. The forwarding methods in this class call m_target
   * itself instead.
   */
  protected Object getInvocationTargetObject() throws SQLException
  {
    return((FilterResultSet)m_target).getPhysicalResultSet();
  }

  /**
   * called when an SQLException is about to be thrown to the user
   */
  protected void handleSQLException(SQLException e) throws SQLException
  {
    // The default rethrows the same exception object, so callers see the driver's exception
    // unchanged. Because this hook never returns normally here, the throw that follows it in
    // value-returning methods runs only when a subclass override returns instead of throwing.
    throw e;
  }

  /**
   * Advances the target's cursor one row. Under JDBC it returns false once the cursor passes the
   * last row, so on a three-row result a while (rs.next()) loop runs its body three times and then
   * stops.
   */
  public boolean next() throws SQLException 
  {
    // The forwarding methods share this shape: call the target, and on SQLException hand it to
    // handleSQLException first, so a subclass can see the error before the caller does.
    try
    {
      return(((java.sql.ResultSet)m_target).next());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      // Java needs every path after the catch to end in a return or throw. This line also means an
      // override of handleSQLException that returns normally still leaves the caller with the
      // original exception rather than a made-up result.
      throw e;
    }
  }

  /**
   * Closes the target. Unlike the value-returning methods, the catch has no throw of its own, so
   * whether a close failure reaches the caller depends entirely on handleSQLException; with the
   * default it is rethrown.
   */
  public void close() throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).close();
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }
  
  /**
   * Reports whether the last column read from the target was SQL NULL. It is only meaningful right
   * after a getter on this same object, because the target keeps the flag and getters like getInt
   * return 0 for NULL.
   */
  public boolean wasNull() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).wasNull());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * JDBC column indices start at 1, so getString(1) reads the first column. The index passes
   * through untouched and range checking is left to the target.
   */
  public String getString(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getString(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean getBoolean(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getBoolean(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public byte getByte(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getByte(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }
  
  public short getShort(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getShort(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Primitive getters return the target's value as-is; JDBC specifies 0 for an SQL NULL here,
   * which is why callers need wasNull to tell NULL from a stored 0.
   */
  public int getInt(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getInt(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public long getLong(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getLong(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public float getFloat(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getFloat(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public double getDouble(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getDouble(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * This scale form is deprecated in the JDBC API and is forwarded unchanged. The target applies
   * the scale, so a stored 3.14159 read with scale 2 comes back with two fraction digits, as 3.14.
   */
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getBigDecimal(columnIndex, scale));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * The array is whatever the target returns; this method makes no copy of it.
   */
  public byte[] getBytes(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getBytes(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Date getDate(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getDate(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Time getTime(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getTime(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getTimestamp(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * The stream is read from the target directly. Under JDBC its contents must be read before
   * getting any other column's value, since moving on may close it.
   */
  public InputStream getAsciiStream(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getAsciiStream(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Deprecated in the JDBC API; forwarded unchanged like its non-deprecated siblings.
   */
  public InputStream getUnicodeStream(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getUnicodeStream(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public InputStream getBinaryStream(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getBinaryStream(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Label overloads pass the name through untouched. Matching it to a column, including any case
   * rules, is up to the target, and an unknown name arrives as the target's SQLException via
   * handleSQLException.
   */
  public String getString(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getString(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean getBoolean(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getBoolean(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public byte getByte(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getByte(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public short getShort(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getShort(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public int getInt(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getInt(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public long getLong(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getLong(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public float getFloat(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getFloat(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public double getDouble(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getDouble(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getBigDecimal(columnName, scale));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public byte[] getBytes(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getBytes(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Date getDate(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getDate(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Time getTime(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getTime(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Timestamp getTimestamp(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getTimestamp(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public InputStream getAsciiStream(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getAsciiStream(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public InputStream getUnicodeStream(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getUnicodeStream(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public InputStream getBinaryStream(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getBinaryStream(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * The warning chain comes from the target unchanged and is not routed through
   * getProxyForReturnedObject.
   */
  public SQLWarning getWarnings() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getWarnings());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public void clearWarnings() throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).clearWarnings();
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public String getCursorName() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getCursorName());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * The metadata object is returned unwrapped, unlike the Statement from getStatement, so calls on
   * it go straight to the target's object.
   */
  public ResultSetMetaData getMetaData() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getMetaData());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Object getObject(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getObject(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Object getObject(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getObject(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Maps a column label to its 1-based index: for SELECT id, name the label name gives 2. A caller
   * can look the index up once and then read by index on every row.
   */
  public int findColumn(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).findColumn(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Reader getCharacterStream(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getCharacterStream(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Reader getCharacterStream(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getCharacterStream(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Unscaled form: the value keeps whatever precision the target reads from the column.
   */
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getBigDecimal(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public BigDecimal getBigDecimal(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getBigDecimal(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Cursor-position queries are answered by the target. Just after opening, a non-empty set
   * reports true here, while JDBC lets an empty set report false.
   */
  public boolean isBeforeFirst() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).isBeforeFirst());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean isAfterLast() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).isAfterLast());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean isFirst() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).isFirst());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean isLast() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).isLast());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Scrolling calls like this need a scrollable target. On a TYPE_FORWARD_ONLY result set JDBC
   * calls for an SQLException, which then goes through handleSQLException.
   */
  public void beforeFirst() throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).beforeFirst();
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void afterLast() throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).afterLast();
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public boolean first() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).first());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean last() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).last());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Returns the target's current row number counted from 1, or 0 when there is no current row, for
   * example before the first call to next.
   */
  public int getRow() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getRow());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Under JDBC, negative arguments count from the end: absolute(-1) moves to the last row and
   * absolute(1) to the first. The value is passed through unchanged.
   */
  public boolean absolute(int row) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).absolute(row));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Moves by a signed offset from the current row, so relative(-1) behaves like previous().
   * Overshooting either end leaves the cursor before the first or after the last row.
   */
  public boolean relative(int rows) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).relative(rows));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean previous() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).previous());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Takes one of the ResultSet constants FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN. It is only
   * a hint to the target, and a failure reaches the caller only if handleSQLException throws.
   */
  public void setFetchDirection(int direction) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).setFetchDirection(direction);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public int getFetchDirection() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getFetchDirection());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * A hint for how many rows the target fetches per round trip; 0 lets the driver choose.
   */
  public void setFetchSize(int rows) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).setFetchSize(rows);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public int getFetchSize() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getFetchSize());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Reports the target's scrollability type, which decides whether the scrolling methods can
   * succeed.
   */
  public int getType() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getType());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * The target must report CONCUR_UPDATABLE for the update methods below to be accepted by it.
   */
  public int getConcurrency() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getConcurrency());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * rowUpdated, rowInserted and rowDeleted depend on the target's ability to detect changes; their
   * answers come straight from the target.
   */
  public boolean rowUpdated() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).rowUpdated());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean rowInserted() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).rowInserted());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public boolean rowDeleted() throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).rowDeleted());
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * Update methods change only the target's current row or insert row. Nothing reaches the
   * database until updateRow or insertRow is called on this proxy.
   */
  public void updateNull(int columnIndex) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateNull(columnIndex);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateBoolean(int columnIndex, boolean x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateBoolean(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateByte(int columnIndex, byte x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateByte(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateShort(int columnIndex, short x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateShort(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateInt(int columnIndex, int x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateInt(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateLong(int columnIndex, long x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateLong(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateFloat(int columnIndex, float x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateFloat(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateDouble(int columnIndex, double x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateDouble(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateBigDecimal(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateString(int columnIndex, String x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateString(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateBytes(int columnIndex, byte x[]) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateBytes(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateDate(int columnIndex, Date x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateDate(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateTime(int columnIndex, Time x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateTime(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateTimestamp(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  /**
   * The int length is the number of bytes the target reads from x; the target consumes the stream,
   * not this method.
   */
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateAsciiStream(columnIndex, x, length);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateBinaryStream(columnIndex, x, length);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateCharacterStream(columnIndex, x, length);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  /**
   * The target applies the scale as digits after the decimal point for DECIMAL and NUMERIC values;
   * JDBC says it is ignored for other types.
   */
  public void updateObject(int columnIndex, Object x, int scale) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateObject(columnIndex, x, scale);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateObject(int columnIndex, Object x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateObject(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  /**
   * Label-based update overloads behave like the index-based ones above, with the target resolving
   * the name.
   */
  public void updateNull(String columnName) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateNull(columnName);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateBoolean(String columnName, boolean x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateBoolean(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateByte(String columnName, byte x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateByte(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateShort(String columnName, short x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateShort(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateInt(String columnName, int x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateInt(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateLong(String columnName, long x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateLong(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateFloat(String columnName, float x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateFloat(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateDouble(String columnName, double x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateDouble(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateBigDecimal(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateString(String columnName, String x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateString(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateBytes(String columnName, byte x[]) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateBytes(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateDate(String columnName, Date x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateDate(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateTime(String columnName, Time x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateTime(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateTimestamp(String columnName, Timestamp x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateTimestamp(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateAsciiStream(columnName, x, length);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateBinaryStream(columnName, x, length);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateCharacterStream(columnName, reader, length);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateObject(String columnName, Object x, int scale) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateObject(columnName, x, scale);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateObject(String columnName, Object x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateObject(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  /**
   * Writes the insert row built by earlier update calls. The expected order is moveToInsertRow,
   * the update calls, insertRow, then moveToCurrentRow to return to the previous cursor position.
   */
  public void insertRow() throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).insertRow();
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  /**
   * Sends the current row's pending changes to the database; calling cancelRowUpdates before this
   * discards them instead.
   */
  public void updateRow() throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateRow();
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void deleteRow() throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).deleteRow();
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  /**
   * Rereads the current row from the database; under JDBC, updates not yet sent with updateRow are
   * lost.
   */
  public void refreshRow() throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).refreshRow();
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void cancelRowUpdates() throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).cancelRowUpdates();
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void moveToInsertRow() throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).moveToInsertRow();
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void moveToCurrentRow() throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).moveToCurrentRow();
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  /**
   * The only method in this class that proxies its result. The target's Statement goes through
   * getProxyForReturnedObject, and the cast assumes that call returns something implementing
   * Statement.
   */
  public Statement getStatement() throws SQLException 
  {
    try
    {
      return((Statement)getProxyForReturnedObject(((java.sql.ResultSet)m_target).getStatement()));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * The raw Map maps SQL type names to Java classes for custom mappings; it goes to the target
   * unchecked.
   */
  public Object getObject(int i, Map map) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getObject(i, map));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Ref getRef(int i) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getRef(i));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * LOB handles are returned unwrapped, so reading them talks to the target's objects directly.
   */
  public Blob getBlob(int i) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getBlob(i));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Clob getClob(int i) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getClob(i));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Array getArray(int i) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getArray(i));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Object getObject(String colName, Map map) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getObject(colName, map));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Ref getRef(String colName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getRef(colName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Blob getBlob(String colName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getBlob(colName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Clob getClob(String colName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getClob(colName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Array getArray(String colName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getArray(colName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * The Calendar supplies the time zone the target uses to build the date when the column stores
   * none. With a UTC calendar, for example, the result marks midnight UTC of the stored day.
   */
  public Date getDate(int columnIndex, Calendar cal) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getDate(columnIndex, cal));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Date getDate(String columnName, Calendar cal) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getDate(columnName, cal));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Time getTime(int columnIndex, Calendar cal) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getTime(columnIndex, cal));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Time getTime(String columnName, Calendar cal) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getTime(columnName, cal));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getTimestamp(columnIndex, cal));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getTimestamp(columnName, cal));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  /**
   * A column value the target cannot turn into a URL arrives as its SQLException via
   * handleSQLException.
   */
  public URL getURL(int columnIndex) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getURL(columnIndex));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public URL getURL(String columnName) throws SQLException 
  {
    try
    {
      return(((java.sql.ResultSet)m_target).getURL(columnName));
    }
    catch(SQLException e)
    {
      handleSQLException(e);
      throw e;
    }
  }

  public void updateRef(int columnIndex, Ref x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateRef(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateRef(String columnName, Ref x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateRef(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateBlob(int columnIndex, Blob x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateBlob(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateBlob(String columnName, Blob x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateBlob(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateClob(int columnIndex, Clob x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateClob(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateClob(String columnName, Clob x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateClob(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateArray(int columnIndex, Array x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateArray(columnIndex, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }

  public void updateArray(String columnName, Array x) throws SQLException 
  {
    try
    {
      ((java.sql.ResultSet)m_target).updateArray(columnName, x);
    }
    catch(SQLException e)
    {
      handleSQLException(e);
    }
  }
  
  /**
   * Row identifiers come from the target unchanged and, like every returned object except the
   * Statement, are not proxied.
   */
  public RowId getRowId(int columnIndex) throws SQLException 
  {
  	try
  	{
  		return(((java.sql.ResultSet)m_target).getRowId(columnIndex));
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}
  }
  
  public RowId getRowId(String columnName) throws SQLException 
	{
  	try
  	{
  		return(((java.sql.ResultSet)m_target).getRowId(columnName));
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}
	}

  public void updateRowId(int columnIndex, RowId x) throws SQLException 
	{
	}

  public void updateRowId(String columnName, RowId x) throws SQLException 
	{
	}

  /**
   * Reports the target's state, so after close() on this proxy it tells whether the target
   * actually closed.
   */
  public boolean isClosed() throws SQLException 
	{
  	try
  	{
  		return ((ResultSet)m_target).isClosed();
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}
	}

  public void updateNString(int columnIndex, String x) throws SQLException 
	{
	}

  public void updateNString(String columnName, String x) throws SQLException 
	{
	}

  public void updateNClob(int columnIndex, NClob x) throws SQLException 
	{
	}

  public void updateNClob(String columnName, NClob x) throws SQLException 
	{
	}

  public NClob getNClob(int columnIndex) throws SQLException 
	{
  	try
  	{
  		return ((ResultSet)m_target).getNClob(columnIndex);
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}

	}

  public NClob getNClob(String columnName) throws SQLException 
	{
  	try
  	{
  		return ((ResultSet)m_target).getNClob(columnName);
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}
	}

  public SQLXML getSQLXML(int columnIndex) throws SQLException 
	{
  	try
  	{
  		return ((ResultSet)m_target).getSQLXML(columnIndex);
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}
	}

  public SQLXML getSQLXML(String columnName) throws SQLException 
	{
  	try
  	{
  		return ((ResultSet)m_target).getSQLXML(columnName);
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}
	}

  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException 
	{
	}

  public void updateSQLXML(String columnName, SQLXML x) throws SQLException 
	{
	}

  /**
   * National-character getters are forwarded the same way as getString; the target converts from
   * the column's national character set.
   */
  public String getNString(int columnIndex) throws SQLException 
	{
  	try
  	{
  		return ((ResultSet)m_target).getNString(columnIndex);
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}
	}

  public String getNString(String columnName) throws SQLException 
	{
  	try
  	{
  		return ((ResultSet)m_target).getNString(columnName);
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}
	}

  public Reader getNCharacterStream(int columnIndex) throws SQLException 
	{
  	try
  	{
  		return ((ResultSet)m_target).getNCharacterStream(columnIndex);
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}
	}

  public Reader getNCharacterStream(String columnName) throws SQLException 
	{
  	try
  	{
  		return ((ResultSet)m_target).getNCharacterStream(columnName);
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}
	}

  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException 
	{
	}

  public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException 
	{
	}

  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException 
	{
	}

  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException 
	{
	}

  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException 
	{
	}

  public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException 
	{
	}

  public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException 
	{
	}

  public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException 
	{
	}

  public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException 
	{
	}

  public void updateBlob(String columnName, InputStream x, long length) throws SQLException 
	{
	}

  public void updateClob(int columnIndex, Reader x, long length) throws SQLException 
	{
	}

  public void updateClob(String columnName, Reader x, long length) throws SQLException 
	{
	}

  public void updateNClob(int columnIndex, Reader x, long length) throws SQLException 
	{
	}

  public void updateNClob(String columnName, Reader x, long length) throws SQLException 
	{
	}

  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException 
	{
	}

  public void updateNCharacterStream(String columnName, Reader x) throws SQLException 
	{
	}

  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException 
	{
	}

  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException 
	{
	}

  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException 
	{
	}

  public void updateAsciiStream(String columnName, InputStream x) throws SQLException 
	{
	}

  public void updateBinaryStream(String columnName, InputStream x) throws SQLException 
	{
	}

  public void updateCharacterStream(String columnName, Reader x) throws SQLException 
	{
	}

  public void updateBlob(int columnIndex, InputStream x) throws SQLException 
	{
	}

  public void updateBlob(String columnName, InputStream x) throws SQLException 
	{
	}

  public void updateClob(int columnIndex, Reader x) throws SQLException 
	{
	}

  public void updateClob(String columnName, Reader x) throws SQLException 
	{
	}

  public void updateNClob(int columnIndex, Reader x) throws SQLException 
	{
	}

  public void updateNClob(String columnName, Reader x) throws SQLException 
	{
	}

	/**
	 * Answered by m_target alone, so this proxy's own class is not considered:
	 * unwrap(ResultSet.class) yields whatever the target returns, not this proxy.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException 
	{
  	try
  	{
  		return ((ResultSet)m_target).unwrap(iface);
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}
	}

	/**
	 * Also delegates entirely, so the answer describes the target's wrapper chain and not this
	 * proxy's type.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException 
	{
  	try
  	{
  		return ((ResultSet)m_target).isWrapperFor(iface);
  	}
  	catch(SQLException e)
  	{
  		handleSQLException(e);
  		throw e;
  	}
	}
}
