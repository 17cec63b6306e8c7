/*
 * Forwards each PreparedStatement call to the wrapped statement held in m_target and passes any
 * SQLException to handleSQLException. Methods that return a value, and the execute methods,
 * rethrow the exception afterwards. The void setters, clearParameters and addBatch do not rethrow,
 * so the caller sees a failure only if handleSQLException throws. Only executeQuery passes its
 * result through getProxyForReturnedObject; the metadata objects are returned as the target gives
 * them. The class is abstract, so any PreparedStatement methods not defined here must come from
 * StatementBCELProxy or a subclass.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A proxy class for a java.sql.PreparedStatement.  When methods execute
 * that throw an SQLException, a call is made to handleSQLException() so
 * the proxy can react to the exception thrown.
 *
 */
public abstract class PreparedStatementBCELProxy extends StatementBCELProxy implements PreparedStatement {
    /**
     * Both the target and the parent are handed unchanged to StatementBCELProxy.
     */
    protected PreparedStatementBCELProxy(Object target, SQLBCELProxy parent) {
        super(target, parent);
    }

    public ResultSet executeQuery() throws SQLException {
        try
        {
           // The result set goes through getProxyForReturnedObject, so calls on it can be wrapped
           // in the same way.
           return (ResultSet)getProxyForReturnedObject(((PreparedStatement)m_target).executeQuery());
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public int executeUpdate() throws SQLException {
        try
        {
            // The update count is returned directly; the exception is rethrown after
            // handleSQLException.
            return ((PreparedStatement)m_target).executeUpdate();
        }
        catch (SQLException e)
        {
           handleSQLException(e);
           throw e;
        }
    }

    /**
     * Parameter indexes are 1-based in JDBC; sqlType is a java.sql.Types constant.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        try
        {
            ((PreparedStatement)m_target).setNull(parameterIndex, sqlType);
        }
        catch (SQLException se)
        {
           // Not rethrown: the failure reaches the caller only if handleSQLException throws.
           handleSQLException(se);
        }
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        try
        {
            ((PreparedStatement)m_target).setBoolean(parameterIndex, x);
        }
        catch (SQLException se)
        {
           handleSQLException(se);
        }
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        try
        {
            ((PreparedStatement)m_target).setByte(parameterIndex, x);
        }
        catch (SQLException se)
        {
           handleSQLException(se);
        }
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        try
        {
            ((PreparedStatement)m_target).setShort(parameterIndex, x);
        }
        catch (SQLException se)
        {
           handleSQLException(se);
        }
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        try
        {
            ((PreparedStatement)m_target).setInt(parameterIndex, x);
        }
        catch (SQLException se)
        {
           handleSQLException(se);
        }
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        try
        {
            ((PreparedStatement)m_target).setLong(parameterIndex, x);
        }
        catch (SQLException se)
        {
           handleSQLException(se);
        }
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        try
        {
            ((PreparedStatement)m_target).setFloat(parameterIndex, x);
        }
        catch (SQLException se)
        {
           handleSQLException(se);
        }
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setDouble(parameterIndex, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    /**
     * A null value is passed straight to the driver; the proxy does no checking of its own.
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setBigDecimal(parameterIndex, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setString(int parameterIndex, String x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setString(parameterIndex, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setBytes(parameterIndex, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setDate(parameterIndex, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setTime(parameterIndex, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setTimestamp(parameterIndex, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    /**
     * Under JDBC, the length gives the number of bytes to read from the stream.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setAsciiStream(parameterIndex, x, length);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    /**
     * This setter is deprecated in JDBC; it is still forwarded like the others.
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setUnicodeStream(parameterIndex, x, length);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setBinaryStream(parameterIndex, x, length);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    /**
     * A failure is passed to handleSQLException but not rethrown, like the setters.
     */
    public void clearParameters() throws SQLException {
       try
       {
          ((PreparedStatement)m_target).clearParameters();
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    /**
     * In JDBC, scale applies to DECIMAL and NUMERIC targets and is ignored for other types.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setObject(parameterIndex, x, targetSqlType, scale);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setObject(parameterIndex, x, targetSqlType);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setObject(parameterIndex, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    /**
     * JDBC returns true when the first result is a ResultSet; any exception is rethrown after
     * handleSQLException.
     */
    public boolean execute() throws SQLException {
        try
        {
            return ((PreparedStatement)m_target).execute();
        }
        catch (SQLException e)
        {
           handleSQLException(e);
           throw e;
        }
    }

    /**
     * A failure to add to the batch is not rethrown here, like the setters.
     */
    public void addBatch() throws SQLException {
       try
       {
          ((PreparedStatement)m_target).addBatch();
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    /**
     * Under JDBC, the length counts characters read from the Reader.
     */
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setCharacterStream(parameterIndex, reader, length);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setRef(int i, Ref x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setRef(i, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setBlob(int i, Blob x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setBlob(i, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setClob(int i, Clob x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setClob(i, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setArray(int i, Array x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setArray(i, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        try
        {
            // Returned without a proxy; JDBC allows null when the metadata cannot be known before
            // execution.
            return ((PreparedStatement)m_target).getMetaData();
        }
       catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The Calendar supplies the time zone the driver uses to build the value.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setDate(parameterIndex, x, cal);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setTime(parameterIndex, x, cal);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setTimestamp(parameterIndex, x, cal);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    /**
     * The typeName form serves user-defined and REF parameter types.
     */
    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setNull(paramIndex, sqlType, typeName);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
       try
       {
          ((PreparedStatement)m_target).setURL(parameterIndex, x);
       }
       catch (SQLException se)
       {
          handleSQLException(se);
       }
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        try
        {
            // Returned without a proxy; the exception is rethrown after handleSQLException.
            return ((PreparedStatement)m_target).getParameterMetaData();
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }
}
