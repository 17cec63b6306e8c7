/*
 * Wraps a driver result set and forwards each ResultSet call to it unchanged, keeping the owning
 * FilterStatement alongside. From next onward, every forwarding method catches the driver's
 * SQLException and throws whatever the statement's error method returns, so result-set failures
 * take the statement's path. getStatement returns the FilterStatement instead of the driver's
 * statement, and unwrap and isWrapperFor check the wrapper itself before asking the driver. The
 * wrapper keeps no cursor, row or warning state of its own; all of it lives in the wrapped object.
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
 * ResultSet decorator of a FilterStatement: its SQLExceptions go through the connection's
 * handleSQLException and getStatement answers the FilterStatement.
 */
public class FilterResultSet implements ResultSet {
   /**
    * Owner used for two things: getStatement returns it, and error hands it each caught
    * SQLException. The constructor does not check it for null; a null owner would surface only as
    * a NullPointerException at the first caught SQLException, or as a null from getStatement. The
    * field is protected and not final, so a subclass can swap it.
    */
   protected FilterStatement statement;
   /**
    * Target of every forwarded call. The wrapper copies nothing from it, so cursor position,
    * current row and warnings here are the same ones the wrapper reports. A move made directly on
    * this object, for example through getPhysicalResultSet, shifts the wrapper's row as well. A
    * null value fails with NullPointerException on the first forwarded call, and that exception is
    * not routed through error.
    */
   protected ResultSet resultSet;

   /**
    * Stores both references as given, with no validation and no driver call. Nothing is opened
    * here, and nothing is closed if a later call fails.
    */
   public FilterResultSet(FilterStatement statement, ResultSet resultSet) {
      this.statement = statement;
      this.resultSet = resultSet;
   }

   /**
    * The driver's result set under this wrapper.
    */
   public ResultSet getPhysicalResultSet() {
      // Calls made on the returned object skip this wrapper entirely. Their SQLExceptions reach
      // the caller without passing through error. Closing the returned object also closes what
      // this wrapper reads from, since both refer to the same instance.
      return this.resultSet;
   }

   /**
    * Returns the exception instead of throwing it, so call sites can write "throw error(e)" and
    * the compiler sees that the catch branch ends there. Because the method declares throws
    * SQLException, the statement's error method may throw on its own. In that case its exception
    * reaches the caller in place of the returned one.
    */
   protected SQLException error(SQLException e) throws SQLException {
      return this.statement.error(e);
   }

   /**
    * Callers who walk back from the result set to its statement get the wrapper, not the driver's
    * statement. Later calls on that statement therefore stay inside the filtered layer.
    */
   public Statement getStatement() {
      return this.statement;
   }

   /**
    * The wrapper is checked first. Both unwrap(ResultSet.class) and unwrap(FilterResultSet.class)
    * return this object. A driver-specific interface the wrapper does not implement is looked up
    * on the wrapped result set instead. A SQLException from the driver here is not passed through
    * error.
    */
   public <T> T unwrap(Class<T> iface) throws SQLException {
      return iface.isInstance(this) ? iface.cast(this) : this.resultSet.unwrap(iface);
   }

   /**
    * Answers true for any type the wrapper is an instance of, without consulting the driver.
    * Otherwise the driver's answer is returned. As in unwrap, a driver SQLException reaches the
    * caller directly.
    */
   public boolean isWrapperFor(Class<?> iface) throws SQLException {
      return iface.isInstance(this) || this.resultSet.isWrapperFor(iface);
   }

   /**
    * Pattern shared by every method below: one call to the wrapped object, arguments and result
    * unchanged, and only SQLException caught. Runtime exceptions from the driver pass straight
    * through. Subclasses of SQLException are caught too, so a failure of any kind goes to error.
    */
   public boolean next() throws SQLException { try { return this.resultSet.next(); } catch (SQLException e) { throw error(e); } }
   /**
    * Forwards the close. Both fields keep their references afterwards. A failure while closing is
    * routed through error like any other call.
    */
   public void close() throws SQLException { try { this.resultSet.close(); } catch (SQLException e) { throw error(e); } }
   /**
    * The answer refers to the last column read on the wrapped object. Because each getter here
    * reads from that same object, it matches the last getter called through the wrapper, unless a
    * call was made directly on the physical result set in between.
    */
   public boolean wasNull() throws SQLException { try { return this.resultSet.wasNull(); } catch (SQLException e) { throw error(e); } }
   /**
    * The int overloads pass the column index unchanged, so JDBC's 1-based numbering applies.
    * getString(1) reads the first column; an index of 0 or one past the last column makes the
    * driver throw, and that exception is routed through error.
    */
   public String getString(int a0) throws SQLException { try { return this.resultSet.getString(a0); } catch (SQLException e) { throw error(e); } }
   public boolean getBoolean(int a0) throws SQLException { try { return this.resultSet.getBoolean(a0); } catch (SQLException e) { throw error(e); } }
   public byte getByte(int a0) throws SQLException { try { return this.resultSet.getByte(a0); } catch (SQLException e) { throw error(e); } }
   public short getShort(int a0) throws SQLException { try { return this.resultSet.getShort(a0); } catch (SQLException e) { throw error(e); } }
   public int getInt(int a0) throws SQLException { try { return this.resultSet.getInt(a0); } catch (SQLException e) { throw error(e); } }
   public long getLong(int a0) throws SQLException { try { return this.resultSet.getLong(a0); } catch (SQLException e) { throw error(e); } }
   public float getFloat(int a0) throws SQLException { try { return this.resultSet.getFloat(a0); } catch (SQLException e) { throw error(e); } }
   public double getDouble(int a0) throws SQLException { try { return this.resultSet.getDouble(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * The deprecated overload that takes a scale is forwarded with the scale unchanged. The wrapper
    * does no rounding; any rescaling is the driver's.
    */
   public BigDecimal getBigDecimal(int a0, int a1) throws SQLException { try { return this.resultSet.getBigDecimal(a0, a1); } catch (SQLException e) { throw error(e); } }
   public byte[] getBytes(int a0) throws SQLException { try { return this.resultSet.getBytes(a0); } catch (SQLException e) { throw error(e); } }
   public Date getDate(int a0) throws SQLException { try { return this.resultSet.getDate(a0); } catch (SQLException e) { throw error(e); } }
   public Time getTime(int a0) throws SQLException { try { return this.resultSet.getTime(a0); } catch (SQLException e) { throw error(e); } }
   public Timestamp getTimestamp(int a0) throws SQLException { try { return this.resultSet.getTimestamp(a0); } catch (SQLException e) { throw error(e); } }
   public InputStream getAsciiStream(int a0) throws SQLException { try { return this.resultSet.getAsciiStream(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * The deprecated Unicode stream getter is forwarded like the rest. Whether it is supported
    * depends on the driver, and a refusal reaches the caller through error.
    */
   public InputStream getUnicodeStream(int a0) throws SQLException { try { return this.resultSet.getUnicodeStream(a0); } catch (SQLException e) { throw error(e); } }
   public InputStream getBinaryStream(int a0) throws SQLException { try { return this.resultSet.getBinaryStream(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * The String overloads pass the column label unchanged. Matching the label to a column,
    * including case rules and duplicate labels, is done by the driver.
    */
   public String getString(String a0) throws SQLException { try { return this.resultSet.getString(a0); } catch (SQLException e) { throw error(e); } }
   public boolean getBoolean(String a0) throws SQLException { try { return this.resultSet.getBoolean(a0); } catch (SQLException e) { throw error(e); } }
   public byte getByte(String a0) throws SQLException { try { return this.resultSet.getByte(a0); } catch (SQLException e) { throw error(e); } }
   public short getShort(String a0) throws SQLException { try { return this.resultSet.getShort(a0); } catch (SQLException e) { throw error(e); } }
   public int getInt(String a0) throws SQLException { try { return this.resultSet.getInt(a0); } catch (SQLException e) { throw error(e); } }
   public long getLong(String a0) throws SQLException { try { return this.resultSet.getLong(a0); } catch (SQLException e) { throw error(e); } }
   public float getFloat(String a0) throws SQLException { try { return this.resultSet.getFloat(a0); } catch (SQLException e) { throw error(e); } }
   public double getDouble(String a0) throws SQLException { try { return this.resultSet.getDouble(a0); } catch (SQLException e) { throw error(e); } }
   public BigDecimal getBigDecimal(String a0, int a1) throws SQLException { try { return this.resultSet.getBigDecimal(a0, a1); } catch (SQLException e) { throw error(e); } }
   public byte[] getBytes(String a0) throws SQLException { try { return this.resultSet.getBytes(a0); } catch (SQLException e) { throw error(e); } }
   public Date getDate(String a0) throws SQLException { try { return this.resultSet.getDate(a0); } catch (SQLException e) { throw error(e); } }
   public Time getTime(String a0) throws SQLException { try { return this.resultSet.getTime(a0); } catch (SQLException e) { throw error(e); } }
   public Timestamp getTimestamp(String a0) throws SQLException { try { return this.resultSet.getTimestamp(a0); } catch (SQLException e) { throw error(e); } }
   public InputStream getAsciiStream(String a0) throws SQLException { try { return this.resultSet.getAsciiStream(a0); } catch (SQLException e) { throw error(e); } }
   public InputStream getUnicodeStream(String a0) throws SQLException { try { return this.resultSet.getUnicodeStream(a0); } catch (SQLException e) { throw error(e); } }
   public InputStream getBinaryStream(String a0) throws SQLException { try { return this.resultSet.getBinaryStream(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * Returns the driver's own warning chain. Warnings are not routed through error, since only
    * thrown SQLExceptions go that way.
    */
   public SQLWarning getWarnings() throws SQLException { try { return this.resultSet.getWarnings(); } catch (SQLException e) { throw error(e); } }
   public void clearWarnings() throws SQLException { try { this.resultSet.clearWarnings(); } catch (SQLException e) { throw error(e); } }
   public String getCursorName() throws SQLException { try { return this.resultSet.getCursorName(); } catch (SQLException e) { throw error(e); } }
   /**
    * The metadata object comes back unwrapped. SQLExceptions raised later by its own methods do
    * not pass through error.
    */
   public ResultSetMetaData getMetaData() throws SQLException { try { return this.resultSet.getMetaData(); } catch (SQLException e) { throw error(e); } }
   public Object getObject(int a0) throws SQLException { try { return this.resultSet.getObject(a0); } catch (SQLException e) { throw error(e); } }
   public Object getObject(String a0) throws SQLException { try { return this.resultSet.getObject(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * Resolves a label to the 1-based index the driver uses. The int overloads above can then be
    * called with that result.
    */
   public int findColumn(String a0) throws SQLException { try { return this.resultSet.findColumn(a0); } catch (SQLException e) { throw error(e); } }
   public Reader getCharacterStream(int a0) throws SQLException { try { return this.resultSet.getCharacterStream(a0); } catch (SQLException e) { throw error(e); } }
   public Reader getCharacterStream(String a0) throws SQLException { try { return this.resultSet.getCharacterStream(a0); } catch (SQLException e) { throw error(e); } }
   public BigDecimal getBigDecimal(int a0) throws SQLException { try { return this.resultSet.getBigDecimal(a0); } catch (SQLException e) { throw error(e); } }
   public BigDecimal getBigDecimal(String a0) throws SQLException { try { return this.resultSet.getBigDecimal(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * These position queries and the moves below depend on the driver's result set type. On a
    * forward-only result set, the driver may throw for scrolling calls, and that exception goes
    * through error.
    */
   public boolean isBeforeFirst() throws SQLException { try { return this.resultSet.isBeforeFirst(); } catch (SQLException e) { throw error(e); } }
   public boolean isAfterLast() throws SQLException { try { return this.resultSet.isAfterLast(); } catch (SQLException e) { throw error(e); } }
   public boolean isFirst() throws SQLException { try { return this.resultSet.isFirst(); } catch (SQLException e) { throw error(e); } }
   public boolean isLast() throws SQLException { try { return this.resultSet.isLast(); } catch (SQLException e) { throw error(e); } }
   public void beforeFirst() throws SQLException { try { this.resultSet.beforeFirst(); } catch (SQLException e) { throw error(e); } }
   public void afterLast() throws SQLException { try { this.resultSet.afterLast(); } catch (SQLException e) { throw error(e); } }
   public boolean first() throws SQLException { try { return this.resultSet.first(); } catch (SQLException e) { throw error(e); } }
   public boolean last() throws SQLException { try { return this.resultSet.last(); } catch (SQLException e) { throw error(e); } }
   public int getRow() throws SQLException { try { return this.resultSet.getRow(); } catch (SQLException e) { throw error(e); } }
   /**
    * The row number is passed unchanged. Under JDBC rules, absolute(1) goes to the first row,
    * absolute(-1) to the last, and absolute(0) to before the first. Going past either end returns
    * false, leaving the cursor outside the rows.
    */
   public boolean absolute(int a0) throws SQLException { try { return this.resultSet.absolute(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * Moves by an offset from the current row; relative(0) keeps the cursor on the current row. The
    * boolean from the driver is returned as is, true only when the cursor ends on a row.
    */
   public boolean relative(int a0) throws SQLException { try { return this.resultSet.relative(a0); } catch (SQLException e) { throw error(e); } }
   public boolean previous() throws SQLException { try { return this.resultSet.previous(); } catch (SQLException e) { throw error(e); } }
   /**
    * Fetch direction and fetch size are hints stored by the driver. The wrapper does no batching,
    * so these values change only how the wrapped object fetches.
    */
   public void setFetchDirection(int a0) throws SQLException { try { this.resultSet.setFetchDirection(a0); } catch (SQLException e) { throw error(e); } }
   public int getFetchDirection() throws SQLException { try { return this.resultSet.getFetchDirection(); } catch (SQLException e) { throw error(e); } }
   public void setFetchSize(int a0) throws SQLException { try { this.resultSet.setFetchSize(a0); } catch (SQLException e) { throw error(e); } }
   public int getFetchSize() throws SQLException { try { return this.resultSet.getFetchSize(); } catch (SQLException e) { throw error(e); } }
   /**
    * Type and concurrency are read live from the driver each time. The wrapper therefore always
    * reports the same capabilities as the object it forwards to.
    */
   public int getType() throws SQLException { try { return this.resultSet.getType(); } catch (SQLException e) { throw error(e); } }
   public int getConcurrency() throws SQLException { try { return this.resultSet.getConcurrency(); } catch (SQLException e) { throw error(e); } }
   public boolean rowUpdated() throws SQLException { try { return this.resultSet.rowUpdated(); } catch (SQLException e) { throw error(e); } }
   public boolean rowInserted() throws SQLException { try { return this.resultSet.rowInserted(); } catch (SQLException e) { throw error(e); } }
   public boolean rowDeleted() throws SQLException { try { return this.resultSet.rowDeleted(); } catch (SQLException e) { throw error(e); } }
   /**
    * Each update method changes only the current row (or the insert row) of the wrapped result
    * set. The change needs a result set created with updatable concurrency. Nothing reaches the
    * database until updateRow or insertRow is called.
    */
   public void updateNull(int a0) throws SQLException { try { this.resultSet.updateNull(a0); } catch (SQLException e) { throw error(e); } }
   public void updateBoolean(int a0, boolean a1) throws SQLException { try { this.resultSet.updateBoolean(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateByte(int a0, byte a1) throws SQLException { try { this.resultSet.updateByte(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateShort(int a0, short a1) throws SQLException { try { this.resultSet.updateShort(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateInt(int a0, int a1) throws SQLException { try { this.resultSet.updateInt(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateLong(int a0, long a1) throws SQLException { try { this.resultSet.updateLong(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateFloat(int a0, float a1) throws SQLException { try { this.resultSet.updateFloat(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateDouble(int a0, double a1) throws SQLException { try { this.resultSet.updateDouble(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateBigDecimal(int a0, BigDecimal a1) throws SQLException { try { this.resultSet.updateBigDecimal(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateString(int a0, String a1) throws SQLException { try { this.resultSet.updateString(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateBytes(int a0, byte[] a1) throws SQLException { try { this.resultSet.updateBytes(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateDate(int a0, Date a1) throws SQLException { try { this.resultSet.updateDate(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateTime(int a0, Time a1) throws SQLException { try { this.resultSet.updateTime(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateTimestamp(int a0, Timestamp a1) throws SQLException { try { this.resultSet.updateTimestamp(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateAsciiStream(int a0, InputStream a1, int a2) throws SQLException { try { this.resultSet.updateAsciiStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateBinaryStream(int a0, InputStream a1, int a2) throws SQLException { try { this.resultSet.updateBinaryStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateCharacterStream(int a0, Reader a1, int a2) throws SQLException { try { this.resultSet.updateCharacterStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   /**
    * The third argument is forwarded as the scale or length hint for the object, as JDBC defines
    * it. The wrapper does not inspect or convert the value.
    */
   public void updateObject(int a0, Object a1, int a2) throws SQLException { try { this.resultSet.updateObject(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateObject(int a0, Object a1) throws SQLException { try { this.resultSet.updateObject(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateNull(String a0) throws SQLException { try { this.resultSet.updateNull(a0); } catch (SQLException e) { throw error(e); } }
   public void updateBoolean(String a0, boolean a1) throws SQLException { try { this.resultSet.updateBoolean(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateByte(String a0, byte a1) throws SQLException { try { this.resultSet.updateByte(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateShort(String a0, short a1) throws SQLException { try { this.resultSet.updateShort(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateInt(String a0, int a1) throws SQLException { try { this.resultSet.updateInt(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateLong(String a0, long a1) throws SQLException { try { this.resultSet.updateLong(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateFloat(String a0, float a1) throws SQLException { try { this.resultSet.updateFloat(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateDouble(String a0, double a1) throws SQLException { try { this.resultSet.updateDouble(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateBigDecimal(String a0, BigDecimal a1) throws SQLException { try { this.resultSet.updateBigDecimal(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateString(String a0, String a1) throws SQLException { try { this.resultSet.updateString(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateBytes(String a0, byte[] a1) throws SQLException { try { this.resultSet.updateBytes(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateDate(String a0, Date a1) throws SQLException { try { this.resultSet.updateDate(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateTime(String a0, Time a1) throws SQLException { try { this.resultSet.updateTime(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateTimestamp(String a0, Timestamp a1) throws SQLException { try { this.resultSet.updateTimestamp(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateAsciiStream(String a0, InputStream a1, int a2) throws SQLException { try { this.resultSet.updateAsciiStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateBinaryStream(String a0, InputStream a1, int a2) throws SQLException { try { this.resultSet.updateBinaryStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateCharacterStream(String a0, Reader a1, int a2) throws SQLException { try { this.resultSet.updateCharacterStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateObject(String a0, Object a1, int a2) throws SQLException { try { this.resultSet.updateObject(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateObject(String a0, Object a1) throws SQLException { try { this.resultSet.updateObject(a0, a1); } catch (SQLException e) { throw error(e); } }
   /**
    * Order matters: moveToInsertRow first, then update calls on the insert row, then insertRow. A
    * failure from the driver at any of these steps is routed through error.
    */
   public void insertRow() throws SQLException { try { this.resultSet.insertRow(); } catch (SQLException e) { throw error(e); } }
   public void updateRow() throws SQLException { try { this.resultSet.updateRow(); } catch (SQLException e) { throw error(e); } }
   public void deleteRow() throws SQLException { try { this.resultSet.deleteRow(); } catch (SQLException e) { throw error(e); } }
   public void refreshRow() throws SQLException { try { this.resultSet.refreshRow(); } catch (SQLException e) { throw error(e); } }
   /**
    * Discards the pending updates to the current row in the wrapped object. Called after
    * updateRow, it has nothing left to discard.
    */
   public void cancelRowUpdates() throws SQLException { try { this.resultSet.cancelRowUpdates(); } catch (SQLException e) { throw error(e); } }
   /**
    * Moves the driver's cursor to the insert row and back. Because the wrapper tracks no position,
    * getRow and the position queries report the driver's state throughout.
    */
   public void moveToInsertRow() throws SQLException { try { this.resultSet.moveToInsertRow(); } catch (SQLException e) { throw error(e); } }
   public void moveToCurrentRow() throws SQLException { try { this.resultSet.moveToCurrentRow(); } catch (SQLException e) { throw error(e); } }
   /**
    * The type map is passed straight to the driver, which chooses the Java class for user-defined
    * types from it. The wrapper does not touch the map.
    */
   public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException { try { return this.resultSet.getObject(a0, a1); } catch (SQLException e) { throw error(e); } }
   /**
    * Ref, Blob, Clob and Array values are returned as the driver's own objects, not wrapped.
    * SQLExceptions from their methods do not pass through error.
    */
   public Ref getRef(int a0) throws SQLException { try { return this.resultSet.getRef(a0); } catch (SQLException e) { throw error(e); } }
   public Blob getBlob(int a0) throws SQLException { try { return this.resultSet.getBlob(a0); } catch (SQLException e) { throw error(e); } }
   public Clob getClob(int a0) throws SQLException { try { return this.resultSet.getClob(a0); } catch (SQLException e) { throw error(e); } }
   public Array getArray(int a0) throws SQLException { try { return this.resultSet.getArray(a0); } catch (SQLException e) { throw error(e); } }
   public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException { try { return this.resultSet.getObject(a0, a1); } catch (SQLException e) { throw error(e); } }
   public Ref getRef(String a0) throws SQLException { try { return this.resultSet.getRef(a0); } catch (SQLException e) { throw error(e); } }
   public Blob getBlob(String a0) throws SQLException { try { return this.resultSet.getBlob(a0); } catch (SQLException e) { throw error(e); } }
   public Clob getClob(String a0) throws SQLException { try { return this.resultSet.getClob(a0); } catch (SQLException e) { throw error(e); } }
   public Array getArray(String a0) throws SQLException { try { return this.resultSet.getArray(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * The Calendar overloads forward the calendar as given. Time-zone conversion of dates, times
    * and timestamps is done entirely by the driver.
    */
   public Date getDate(int a0, Calendar a1) throws SQLException { try { return this.resultSet.getDate(a0, a1); } catch (SQLException e) { throw error(e); } }
   public Date getDate(String a0, Calendar a1) throws SQLException { try { return this.resultSet.getDate(a0, a1); } catch (SQLException e) { throw error(e); } }
   public Time getTime(int a0, Calendar a1) throws SQLException { try { return this.resultSet.getTime(a0, a1); } catch (SQLException e) { throw error(e); } }
   public Time getTime(String a0, Calendar a1) throws SQLException { try { return this.resultSet.getTime(a0, a1); } catch (SQLException e) { throw error(e); } }
   public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException { try { return this.resultSet.getTimestamp(a0, a1); } catch (SQLException e) { throw error(e); } }
   public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException { try { return this.resultSet.getTimestamp(a0, a1); } catch (SQLException e) { throw error(e); } }
   /**
    * The URL object comes from the driver. If the stored value cannot be formed into a URL, the
    * driver's SQLException goes through error.
    */
   public URL getURL(int a0) throws SQLException { try { return this.resultSet.getURL(a0); } catch (SQLException e) { throw error(e); } }
   public URL getURL(String a0) throws SQLException { try { return this.resultSet.getURL(a0); } catch (SQLException e) { throw error(e); } }
   public void updateRef(int a0, Ref a1) throws SQLException { try { this.resultSet.updateRef(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateRef(String a0, Ref a1) throws SQLException { try { this.resultSet.updateRef(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateBlob(int a0, Blob a1) throws SQLException { try { this.resultSet.updateBlob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateBlob(String a0, Blob a1) throws SQLException { try { this.resultSet.updateBlob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateClob(int a0, Clob a1) throws SQLException { try { this.resultSet.updateClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateClob(String a0, Clob a1) throws SQLException { try { this.resultSet.updateClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateArray(int a0, Array a1) throws SQLException { try { this.resultSet.updateArray(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateArray(String a0, Array a1) throws SQLException { try { this.resultSet.updateArray(a0, a1); } catch (SQLException e) { throw error(e); } }
   /**
    * RowId values are the driver's objects and are passed back unchanged to updateRowId. Their
    * meaning and lifetime are the driver's.
    */
   public RowId getRowId(int a0) throws SQLException { try { return this.resultSet.getRowId(a0); } catch (SQLException e) { throw error(e); } }
   public RowId getRowId(String a0) throws SQLException { try { return this.resultSet.getRowId(a0); } catch (SQLException e) { throw error(e); } }
   public void updateRowId(int a0, RowId a1) throws SQLException { try { this.resultSet.updateRowId(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateRowId(String a0, RowId a1) throws SQLException { try { this.resultSet.updateRowId(a0, a1); } catch (SQLException e) { throw error(e); } }
   /**
    * Holdability is read from the wrapped object, so it reports whether rows survive a commit on
    * that object, not any setting of the wrapper.
    */
   public int getHoldability() throws SQLException { try { return this.resultSet.getHoldability(); } catch (SQLException e) { throw error(e); } }
   /**
    * Reports the wrapped object's state. After close on either the wrapper or the physical result
    * set, it answers true for both.
    */
   public boolean isClosed() throws SQLException { try { return this.resultSet.isClosed(); } catch (SQLException e) { throw error(e); } }
   /**
    * The national-character variants are forwarded like their plain counterparts. Any difference
    * in encoding is handled by the driver.
    */
   public void updateNString(int a0, String a1) throws SQLException { try { this.resultSet.updateNString(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateNString(String a0, String a1) throws SQLException { try { this.resultSet.updateNString(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateNClob(int a0, NClob a1) throws SQLException { try { this.resultSet.updateNClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateNClob(String a0, NClob a1) throws SQLException { try { this.resultSet.updateNClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public NClob getNClob(int a0) throws SQLException { try { return this.resultSet.getNClob(a0); } catch (SQLException e) { throw error(e); } }
   public NClob getNClob(String a0) throws SQLException { try { return this.resultSet.getNClob(a0); } catch (SQLException e) { throw error(e); } }
   public SQLXML getSQLXML(int a0) throws SQLException { try { return this.resultSet.getSQLXML(a0); } catch (SQLException e) { throw error(e); } }
   public SQLXML getSQLXML(String a0) throws SQLException { try { return this.resultSet.getSQLXML(a0); } catch (SQLException e) { throw error(e); } }
   public void updateSQLXML(int a0, SQLXML a1) throws SQLException { try { this.resultSet.updateSQLXML(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateSQLXML(String a0, SQLXML a1) throws SQLException { try { this.resultSet.updateSQLXML(a0, a1); } catch (SQLException e) { throw error(e); } }
   public String getNString(int a0) throws SQLException { try { return this.resultSet.getNString(a0); } catch (SQLException e) { throw error(e); } }
   public String getNString(String a0) throws SQLException { try { return this.resultSet.getNString(a0); } catch (SQLException e) { throw error(e); } }
   public Reader getNCharacterStream(int a0) throws SQLException { try { return this.resultSet.getNCharacterStream(a0); } catch (SQLException e) { throw error(e); } }
   public Reader getNCharacterStream(String a0) throws SQLException { try { return this.resultSet.getNCharacterStream(a0); } catch (SQLException e) { throw error(e); } }
   /**
    * The long-length overloads are separate methods from the int-length ones above. Each form
    * reaches its own driver method, so a driver that lacks one form fails only for callers using
    * that form.
    */
   public void updateNCharacterStream(int a0, Reader a1, long a2) throws SQLException { try { this.resultSet.updateNCharacterStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateNCharacterStream(String a0, Reader a1, long a2) throws SQLException { try { this.resultSet.updateNCharacterStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateAsciiStream(int a0, InputStream a1, long a2) throws SQLException { try { this.resultSet.updateAsciiStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateBinaryStream(int a0, InputStream a1, long a2) throws SQLException { try { this.resultSet.updateBinaryStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateCharacterStream(int a0, Reader a1, long a2) throws SQLException { try { this.resultSet.updateCharacterStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateAsciiStream(String a0, InputStream a1, long a2) throws SQLException { try { this.resultSet.updateAsciiStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateBinaryStream(String a0, InputStream a1, long a2) throws SQLException { try { this.resultSet.updateBinaryStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateCharacterStream(String a0, Reader a1, long a2) throws SQLException { try { this.resultSet.updateCharacterStream(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateBlob(int a0, InputStream a1, long a2) throws SQLException { try { this.resultSet.updateBlob(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateBlob(String a0, InputStream a1, long a2) throws SQLException { try { this.resultSet.updateBlob(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateClob(int a0, Reader a1, long a2) throws SQLException { try { this.resultSet.updateClob(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateClob(String a0, Reader a1, long a2) throws SQLException { try { this.resultSet.updateClob(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateNClob(int a0, Reader a1, long a2) throws SQLException { try { this.resultSet.updateNClob(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   public void updateNClob(String a0, Reader a1, long a2) throws SQLException { try { this.resultSet.updateNClob(a0, a1, a2); } catch (SQLException e) { throw error(e); } }
   /**
    * These length-free overloads leave it to the driver to read the stream or reader to its end.
    * The wrapper neither buffers nor counts the data.
    */
   public void updateNCharacterStream(int a0, Reader a1) throws SQLException { try { this.resultSet.updateNCharacterStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateNCharacterStream(String a0, Reader a1) throws SQLException { try { this.resultSet.updateNCharacterStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateAsciiStream(int a0, InputStream a1) throws SQLException { try { this.resultSet.updateAsciiStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateBinaryStream(int a0, InputStream a1) throws SQLException { try { this.resultSet.updateBinaryStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateCharacterStream(int a0, Reader a1) throws SQLException { try { this.resultSet.updateCharacterStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateAsciiStream(String a0, InputStream a1) throws SQLException { try { this.resultSet.updateAsciiStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateBinaryStream(String a0, InputStream a1) throws SQLException { try { this.resultSet.updateBinaryStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateCharacterStream(String a0, Reader a1) throws SQLException { try { this.resultSet.updateCharacterStream(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateBlob(int a0, InputStream a1) throws SQLException { try { this.resultSet.updateBlob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateBlob(String a0, InputStream a1) throws SQLException { try { this.resultSet.updateBlob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateClob(int a0, Reader a1) throws SQLException { try { this.resultSet.updateClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateClob(String a0, Reader a1) throws SQLException { try { this.resultSet.updateClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateNClob(int a0, Reader a1) throws SQLException { try { this.resultSet.updateNClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   public void updateNClob(String a0, Reader a1) throws SQLException { try { this.resultSet.updateNClob(a0, a1); } catch (SQLException e) { throw error(e); } }
   /**
    * The typed getObject forwards the target class, and the driver does the conversion. If the
    * driver cannot convert the value, its SQLException goes through error; the generic result is
    * otherwise returned without a cast.
    */
   public <T> T getObject(int a0, Class<T> a1) throws SQLException { try { return this.resultSet.getObject(a0, a1); } catch (SQLException e) { throw error(e); } }
   public <T> T getObject(String a0, Class<T> a1) throws SQLException { try { return this.resultSet.getObject(a0, a1); } catch (SQLException e) { throw error(e); } }
}
