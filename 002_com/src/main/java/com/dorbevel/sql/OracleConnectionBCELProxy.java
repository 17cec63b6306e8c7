/*
 * Provides the abstract base for generated proxies around Oracle connections, so callers can reach
 * Oracle-specific methods through a proxy. The static block registers JDBC and Oracle types with
 * SQLBCELProxyBuilder, loading each Class once through loadClass. The instance methods all forward
 * to the wrapped target the same way: through an OrionCMTConnection's physical connection, or by
 * reflection on any other target. Any failure returns null. handleSQLException checks whether an
 * error on a top-level pooled connection is fatal and, if so, flushes the pool's idle connections
 * before rethrowing. getConnectionBCELProxy is the static entry point that builds such a proxy for
 * an OrionCMTConnection.
 */
package com.dorbevel.sql;

import com.dorbevel.server.ApplicationServer;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

public abstract class OracleConnectionBCELProxy extends ConnectionBCELProxy
{
	/**
	 * These Class fields are cached lazily: each null check below loads a class only on first use
	 * and reuses it afterwards, as the second registration does with
	 * oracleConnectionBCELProxyClass.
	 */
	static Class orionCMTConnectionClass;
	static Class oracleConnectionBCELProxyClass;
	
	static Class internalOracleConnectionClass;
	static Class connectionClass;
	static Class connectionBCELProxyClass;
	static Class callableStatementClass;
	static Class callableStatementBCELProxyClass;
	static Class preparedStatementClass;
	static Class preparedStatementBCELProxyClass;
	static Class statementClass;
	static Class statementBCELProxyClass;
	static Class resultSetClass;
	static Class resultSetBCELProxyClass;
	
	static 
	{
		// Each call registers the second class against the first. Both the first and second calls
		// register this class, so OrionCMTConnection and the internal Oracle connection interface
		// share it, while the standard java.sql types get their generic proxy classes.
		SQLBCELProxyBuilder.addProxySuperClass(
				(orionCMTConnectionClass == null)?
					orionCMTConnectionClass = loadClass("com.dorbevel.sql.OrionCMTConnection"):
					orionCMTConnectionClass,
				(oracleConnectionBCELProxyClass == null)?
					oracleConnectionBCELProxyClass = loadClass("com.dorbevel.sql.OracleConnectionBCELProxy"):
					oracleConnectionBCELProxyClass);
		SQLBCELProxyBuilder.addProxySuperClass(
				(internalOracleConnectionClass == null)?
					internalOracleConnectionClass = loadClass("oracle.jdbc.internal.OracleConnection"):
					internalOracleConnectionClass,
				(oracleConnectionBCELProxyClass == null)?
					oracleConnectionBCELProxyClass = loadClass("com.dorbevel.sql.OracleConnectionBCELProxy"):
					oracleConnectionBCELProxyClass);
		SQLBCELProxyBuilder.addProxySuperClass(
				(connectionClass == null)?
					connectionClass = loadClass("java.sql.Connection"):
					connectionClass,
				(connectionBCELProxyClass == null)?
					connectionBCELProxyClass = loadClass("com.dorbevel.sql.ConnectionBCELProxy"):
					connectionBCELProxyClass);
		SQLBCELProxyBuilder.addProxySuperClass(
				(callableStatementClass == null)?
					callableStatementClass = loadClass("java.sql.CallableStatement"):
					callableStatementClass,
				(callableStatementBCELProxyClass == null)?
					callableStatementBCELProxyClass = loadClass("com.dorbevel.sql.CallableStatementBCELProxy"):
					callableStatementBCELProxyClass);
		SQLBCELProxyBuilder.addProxySuperClass(
				(preparedStatementClass == null)?
					preparedStatementClass = loadClass("java.sql.PreparedStatement"):
					preparedStatementClass,
				(preparedStatementBCELProxyClass == null)?
					preparedStatementBCELProxyClass = loadClass("com.dorbevel.sql.PreparedStatementBCELProxy"):
					preparedStatementBCELProxyClass);
		SQLBCELProxyBuilder.addProxySuperClass(
				(statementClass == null)?
					statementClass = loadClass("java.sql.Statement"):
					statementClass,
				(statementBCELProxyClass == null)?
					statementBCELProxyClass = loadClass("com.dorbevel.sql.StatementBCELProxy"):
					statementBCELProxyClass);

		SQLBCELProxyBuilder.addProxySuperClass(
				(resultSetClass == null)?
					resultSetClass = loadClass("java.sql.ResultSet"):
					resultSetClass,
				(resultSetBCELProxyClass == null)?
					resultSetBCELProxyClass = loadClass("com.dorbevel.sql.ResultSetBCELProxy"):
					resultSetBCELProxyClass);
	}
	
	/**
	 * A null parent marks a top-level proxy, which handleSQLException relies on to decide whether
	 * to inspect the pool.
	 */
	protected OracleConnectionBCELProxy(Object target, SQLBCELProxy parent)
	{
		super(target, parent);
	}

	/**
	 * Every path ends in rethrowing e, unless super.handleSQLException throws first. For a
	 * top-level proxy over an OrionCMTConnection, a fatal error clears the data source's available
	 * connections, so idle connections are not handed out again after the failure.
	 */
	protected void handleSQLException(SQLException e)
		throws SQLException
	{
		if (m_parent == null &&
				m_target instanceof OrionCMTConnection)
		{
			OrionCMTConnection cmtConn = (OrionCMTConnection)m_target;
			OrionPooledDataSource ds = cmtConn.getDataSource();

			// Without a core connection the error is treated as fatal
			boolean isFatal = true;
			// The core connection may be null, and in that case the error stays classed as fatal.
			Connection coreConn = FilterConnection.getCoreConnection(cmtConn);

			if (coreConn != null)
				isFatal = DbUtil.oracleFatalError(e, coreConn);

			if (isFatal)
			{
				try
				{
					// Failures while cleaning are swallowed so that the caller still receives the
					// original SQLException.
					ds.cleanAvailableConnections();
				} catch (Exception x) { /* Ignore */ }
			}
		} else
		{
			super.handleSQLException(e);
		}

		throw e;
	}
	
	/**
	 * Returns null instead of throwing when the target lacks the method or the call fails, so
	 * callers must check for null.
	 */
	public Connection _getPC()
	{
		Connection conn;
		
		try
		{
			if (m_target instanceof OrionCMTConnection)
			{
				conn = ((OracleConnection)((OrionCMTConnection)m_target).getPhysicalConnection())._getPC();
			} else
			{
				// Passing null as the parameter types looks up a public no-argument method. If the
				// target has no such method, the NoSuchMethodException is caught below and the
				// result is null.
				Method method = m_target.getClass().getMethod("_getPC", null);
				conn = (Connection)method.invoke(m_target, null);
			}
		} catch (Exception e)
		{
			if (ApplicationServer.DEBUG)
				System.out.println("Exception caught in OracleConnectionBCELProxy._getPC : "+e.toString());
			conn = null;
		}
		
		return conn;
	}

	public oracle.jdbc.internal.OracleConnection getPhysicalConnection()
	{
		oracle.jdbc.internal.OracleConnection conn;
		
		try
		{
			if (m_target instanceof OrionCMTConnection)
			{
				// Unlike the other forwarding methods, this one calls getPhysicalConnection twice:
				// once on the OrionCMTConnection and again on the Oracle connection it returns.
				conn = ((oracle.jdbc.internal.OracleConnection)((OrionCMTConnection)m_target).getPhysicalConnection()).getPhysicalConnection();
			} else
			{
				Method method = m_target.getClass().getMethod("getPhysicalConnection", null);
				conn = (oracle.jdbc.internal.OracleConnection)method.invoke(m_target, null);
			}
		} catch (Exception e)
		{
			if (ApplicationServer.DEBUG)
				System.out.println("Exception caught in OracleConnectionBCELProxy.getPhysicalConnection : "+e.toString());
			conn = null;
		}
		
		return conn;
	}
	
	public oracle.jdbc.internal.OracleConnection physicalConnectionWithin()
	{
		oracle.jdbc.internal.OracleConnection conn;
		
		try
		{
			if (m_target instanceof OrionCMTConnection)
			{
				conn = ((OracleConnection)((OrionCMTConnection)m_target).getPhysicalConnection()).physicalConnectionWithin();
			} else
			{
				Method method = m_target.getClass().getMethod("physicalConnectionWithin", null);
				conn = (oracle.jdbc.internal.OracleConnection)method.invoke(m_target, null);
			}
		} catch (Exception e)
		{
			if (ApplicationServer.DEBUG)
				System.out.println("Exception caught in OracleConnectionBCELProxy.physicalConnectionWithin : "+e.toString());
			conn = null;
		}
		
		return conn;
	}
	
	public OracleConnection unwrap()
	{
		OracleConnection conn;
		
		try
		{
			if (m_target instanceof OrionCMTConnection)
			{
				conn = ((OracleConnection)((OrionCMTConnection)m_target).getPhysicalConnection()).unwrap();
			} else
			{
				Method method = m_target.getClass().getMethod("unwrap", null);
				conn = (OracleConnection)method.invoke(m_target, null);
			}
			
		} catch (Exception e)
		{
			if (ApplicationServer.DEBUG)
				System.out.println("Exception caught in OracleConnectionBCELProxy.unwrap : "+e.toString());
			conn = null;
		}
		
		return conn;
	}
	
	/**
	 * Always reports true, whatever the target is.
	 */
	public boolean isLogicalConnection()
	{
		return true;
	}
	
	/**
	 * Builds a proxy for a pooled connection with no parent, so handleSQLException treats it as
	 * top-level. The result is cast to the internal Oracle interface that the static block
	 * registered for this class.
	 */
	public static oracle.jdbc.internal.OracleConnection getConnectionBCELProxy(OrionCMTConnection target, SQLBCELProxyFactory pf)
		throws SQLException
	{
		return (oracle.jdbc.internal.OracleConnection)SQLBCELProxy.getSQLBCELProxy((orionCMTConnectionClass == null)?
																						orionCMTConnectionClass = loadClass("com.dorbevel.sql.OrionCMTConnection"):
																						orionCMTConnectionClass,
																					new SQLBCELProxyBuilder(target, null), pf);
	}
	
	/**
	 * Converts a ClassNotFoundException into NoClassDefFoundError, so a missing class fails static
	 * initialisation instead of leaving a null Class.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
