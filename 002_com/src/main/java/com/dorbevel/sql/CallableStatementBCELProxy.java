/*
 * Wraps a JDBC CallableStatement held in the inherited m_target field and forwards each call shown
 * here to it: registering OUT parameters, reading them back by position or by name, and binding
 * inputs by name. Each method casts m_target to CallableStatement, makes the same call with the
 * same arguments and returns the target's result unchanged. A target of another type fails with
 * ClassCastException on first use, and that exception is never caught here. SQLExceptions follow
 * one of three patterns, chosen per method: passed to the inherited handleSQLException and then
 * rethrown (every getter and setCharacterStream); passed to the handler and not rethrown (most
 * setters and the two shortest registerOutParameter overloads); or rethrown without calling the
 * handler (the typeName and name-based registrations and setBinaryStream).
 */
package com.dorbevel.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Declared abstract, so only a concrete subclass can be instantiated. PreparedStatementBCELProxy
 * supplies m_target and handleSQLException, and both are used by every method below.
 */
public abstract class CallableStatementBCELProxy extends PreparedStatementBCELProxy implements
        CallableStatement {

    /**
     * Passes the wrapped statement and the owning proxy to the superclass unchanged. Nothing here
     * checks that target implements CallableStatement, so a wrong type only shows up later, when a
     * method below casts it.
     */
    protected CallableStatementBCELProxy(Object target, SQLBCELProxy parent) {
        super(target, parent);
    }

    /**
     * Registers the java.sql.Types code for the OUT parameter at a 1-based index; this must happen
     * before execution for the getters below to read it. A failure goes to handleSQLException and
     * is not rethrown, so the caller sees an exception only if the handler itself throws one.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType)
            throws SQLException {
        try {
            ((CallableStatement) m_target).registerOutParameter(parameterIndex, sqlType);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * Same as the two-argument form, but also passes the number of digits after the decimal point,
     * which the driver uses for NUMERIC and DECIMAL outputs. Errors take the same handle-only
     * path.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale)
            throws SQLException {
        try {
            ((CallableStatement) m_target).registerOutParameter(parameterIndex, sqlType, scale);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * Tells whether the last OUT value read from the target was SQL NULL. Every getter here reads
     * from that same target, so call this right after the getter it should describe: getInt
     * returning 0 and then wasNull returning true means NULL, not zero.
     */
    @Override
    public boolean wasNull() throws SQLException {
        try {
            return ((CallableStatement) m_target).wasNull();
        } catch (SQLException e) {
            handleSQLException(e);
            // This rethrow means the method never falls through without a value. The caller gets
            // either whatever handleSQLException throws or the original exception; every getter in
            // this class ends its catch block the same way.
            throw e;
        }
    }

    /**
     * Reads the OUT parameter at a 1-based index as a String; a NULL output comes back as null
     * rather than as an exception.
     */
    @Override
    public String getString(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getString(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * For a primitive result, JDBC returns false when the OUT value is SQL NULL, so wasNull is the
     * only way to tell the two apart.
     */
    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getBoolean(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getByte(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getShort(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * A NULL integer output arrives as 0. Check wasNull before treating 0 as a real value.
     */
    @Override
    public int getInt(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getInt(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getLong(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Conversion from the registered SQL type to float is done by the driver. Any loss of
     * precision happens there, not in this proxy.
     */
    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getFloat(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getDouble(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Forwards the deprecated JDBC overload that takes a scale. The scale argument is applied by
     * the driver, not here.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale)
            throws SQLException {
        try {
            return ((CallableStatement) m_target).getBigDecimal(parameterIndex, scale);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Returns the byte array that the target's getBytes gives back, with no further handling in
     * this method.
     */
    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getBytes(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Without a Calendar argument, the driver builds the date using the JVM's default time zone.
     */
    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getDate(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getTime(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getTimestamp(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The Java type of the result is chosen by the driver, based on the SQL type registered for
     * this parameter.
     */
    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getObject(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Unlike the deprecated overload above, this one takes no scale, so the value keeps whatever
     * scale the driver reports.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getBigDecimal(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The raw Map from SQL type names to Java classes is passed straight through, so the driver
     * can apply custom type mappings for this single call.
     */
    @Override
    public Object getObject(int parameterIndex, Map map) throws SQLException {
        try {
            return ((CallableStatement) m_target).getObject(parameterIndex, map);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The Ref, Blob, Clob and Array objects returned by these getters come directly from the
     * target and are not wrapped. Calls made on them therefore do not pass through
     * handleSQLException.
     */
    @Override
    public Ref getRef(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getRef(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getBlob(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getClob(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getArray(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The Calendar tells the driver which time zone to use when building the date from a database
     * value that has no zone of its own.
     */
    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        try {
            return ((CallableStatement) m_target).getDate(parameterIndex, cal);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        try {
            return ((CallableStatement) m_target).getTime(parameterIndex, cal);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal)
            throws SQLException {
        try {
            return ((CallableStatement) m_target).getTimestamp(parameterIndex, cal);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Unlike the other two index-based registrations, a failure here skips handleSQLException, so
     * the exception reaches the caller exactly as the target threw it. typeName names a
     * user-defined or REF type.
     */
    @Override
    public void registerOutParameter(int paramIndex, int sqlType,
            String typeName) throws SQLException {
        try {
            ((CallableStatement) m_target).registerOutParameter(paramIndex, sqlType, typeName);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Identifies the OUT parameter by its declared name instead of its position. Like the typeName
     * overload above, it rethrows without notifying handleSQLException.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType)
            throws SQLException {
        try {
            ((CallableStatement) m_target).registerOutParameter(parameterName, sqlType);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * The scale is passed through for NUMERIC and DECIMAL outputs. Errors take the same
     * rethrow-only path as the other name-based registrations.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType,
            int scale) throws SQLException {
        try {
            ((CallableStatement) m_target).registerOutParameter(parameterName, sqlType, scale);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * This is the name-based counterpart of the typeName registration above, and it has the same
     * rethrow-only error path.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType,
            String typeName) throws SQLException {
        try {
            ((CallableStatement) m_target).registerOutParameter(parameterName, sqlType, typeName);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Reads a DATALINK-style OUT value as a java.net.URL. Any failure while converting it is
     * reported by the target as a SQLException.
     */
    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        try {
            return ((CallableStatement) m_target).getURL(parameterIndex);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Binds an input by its parameter name. As with the other name-based setters, a SQLException
     * goes to handleSQLException and the method then returns normally, unless the handler throws.
     */
    @Override
    public void setURL(String parameterName, URL val) throws SQLException {
        try {
            ((CallableStatement) m_target).setURL(parameterName, val);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * sqlType is the java.sql.Types code the driver sends for the NULL value.
     */
    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException {
        try {
            ((CallableStatement) m_target).setNull(parameterName, sqlType);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * Binds a boolean input; the handle-only error path below is the same one setURL uses.
     */
    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        try {
            ((CallableStatement) m_target).setBoolean(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException {
        try {
            ((CallableStatement) m_target).setByte(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException {
        try {
            ((CallableStatement) m_target).setShort(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * The value is forwarded as is. Any range check against the procedure's declared type happens
     * in the driver.
     */
    @Override
    public void setInt(String parameterName, int x) throws SQLException {
        try {
            ((CallableStatement) m_target).setInt(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException {
        try {
            ((CallableStatement) m_target).setLong(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException {
        try {
            ((CallableStatement) m_target).setFloat(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException {
        try {
            ((CallableStatement) m_target).setDouble(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * A null BigDecimal is passed on to the driver, and with JDBC this normally binds SQL NULL.
     */
    @Override
    public void setBigDecimal(String parameterName, BigDecimal x)
            throws SQLException {
        try {
            ((CallableStatement) m_target).setBigDecimal(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * A null String is forwarded to the driver in the same way as any other value.
     */
    @Override
    public void setString(String parameterName, String x) throws SQLException {
        try {
            ((CallableStatement) m_target).setString(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        try {
            ((CallableStatement) m_target).setBytes(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * Without a Calendar, the driver uses the JVM's default time zone to convert the date.
     */
    @Override
    public void setDate(String parameterName, Date x) throws SQLException {
        try {
            ((CallableStatement) m_target).setDate(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException {
        try {
            ((CallableStatement) m_target).setTime(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x)
            throws SQLException {
        try {
            ((CallableStatement) m_target).setTimestamp(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * length is the number of bytes the driver reads from x. The stream is handed to the driver,
     * and this method does not read or close it.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length)
            throws SQLException {
        try {
            ((CallableStatement) m_target).setAsciiStream(parameterName, x, length);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * Unlike setAsciiStream, a failure here bypasses handleSQLException and is rethrown unchanged.
     */
    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length)
            throws SQLException {
        try {
            ((CallableStatement) m_target).setBinaryStream(parameterName, x, length);
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * scale applies to DECIMAL and NUMERIC targets; the driver converts x to targetSqlType.
     */
    @Override
    public void setObject(String parameterName, Object x, int targetSqlType,
            int scale) throws SQLException {
        try {
            ((CallableStatement) m_target).setObject(parameterName, x, targetSqlType, scale);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * This is the same conversion without a scale, so the driver picks the digits for decimal
     * targets.
     */
    @Override
    public void setObject(String parameterName, Object x, int targetSqlType)
            throws SQLException {
        try {
            ((CallableStatement) m_target).setObject(parameterName, x, targetSqlType);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * With no target type given, the driver maps x to a SQL type from its Java class.
     */
    @Override
    public void setObject(String parameterName, Object x) throws SQLException {
        try {
            ((CallableStatement) m_target).setObject(parameterName, x);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * This is the only name-based setter that both notifies handleSQLException and rethrows, so
     * the caller always sees a failure here. length is the number of characters the driver reads
     * from reader.
     */
    @Override
    public void setCharacterStream(String parameterName, Reader reader,
            int length) throws SQLException {
        try {
            ((CallableStatement) m_target).setCharacterStream(parameterName, reader, length);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The Calendar gives the driver the time zone to use when storing the date.
     */
    @Override
    public void setDate(String parameterName, Date x, Calendar cal)
            throws SQLException {
        try {
            ((CallableStatement) m_target).setDate(parameterName, x, cal);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal)
            throws SQLException {
        try {
            ((CallableStatement) m_target).setTime(parameterName, x, cal);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * Same Calendar rule as setDate and setTime, applied to a Timestamp.
     */
    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
            throws SQLException {
        try {
            ((CallableStatement) m_target).setTimestamp(parameterName, x, cal);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * typeName identifies a user-defined or REF type, for drivers that need the fully qualified
     * type name to bind a NULL.
     */
    @Override
    public void setNull(String parameterName, int sqlType, String typeName)
            throws SQLException {
        try {
            ((CallableStatement) m_target).setNull(parameterName, sqlType, typeName);
        } catch (SQLException e) {
            handleSQLException(e);
        }
    }

    /**
     * These name-based getters mirror the index-based ones above and use the same
     * handle-then-rethrow error path. The name must match a parameter registered or declared in
     * the call.
     */
    @Override
    public String getString(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getString(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getBoolean(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * A NULL output comes back as 0 here as well, so follow this with wasNull when NULL matters.
     */
    @Override
    public byte getByte(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getByte(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public short getShort(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getShort(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public int getInt(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getInt(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The SQL-to-long conversion is done entirely by the target driver.
     */
    @Override
    public long getLong(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getLong(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public float getFloat(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getFloat(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public double getDouble(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getDouble(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Returns the target's byte array as is, or null for a NULL output.
     */
    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getBytes(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Date getDate(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getDate(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Time getTime(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getTime(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getTimestamp(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The returned Java type depends on the SQL type registered under this name.
     */
    @Override
    public Object getObject(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getObject(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getBigDecimal(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The type map is forwarded with the name, the same way as in the index-based overload.
     */
    @Override
    public Object getObject(String parameterName, Map map) throws SQLException {
        try {
            return ((CallableStatement) m_target).getObject(parameterName, map);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getRef(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The Blob is the target's own object and is not proxied, so its methods report errors
     * directly to the caller.
     */
    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getBlob(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getClob(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Array getArray(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getArray(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The Calendar supplies the time zone that the driver applies when building the value.
     */
    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        try {
            return ((CallableStatement) m_target).getDate(parameterName, cal);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        try {
            return ((CallableStatement) m_target).getTime(parameterName, cal);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal)
            throws SQLException {
        try {
            return ((CallableStatement) m_target).getTimestamp(parameterName, cal);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * This is the last name-based getter, and it ends with the same rethrow that guarantees no
     * path returns without a value.
     */
    @Override
    public URL getURL(String parameterName) throws SQLException {
        try {
            return ((CallableStatement) m_target).getURL(parameterName);
        } catch (SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }
}
