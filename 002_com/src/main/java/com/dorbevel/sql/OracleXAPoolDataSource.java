/*
 * Adapts an OracleXAConnectionCacheImpl to the XADataSource interface. getXAConnection wraps this
 * data source and a set of credentials in an OracleXAPoolConnection, and getConnectionXA draws the
 * physical XA connection from the cache. Settings for timeout, maximum and minimum are passed on
 * to the cache. As a Runnable, run counts down availConnTimeoutCount and closes the locally held
 * available connections once the count reaches zero. equals(Object, Object) and hashCode(Object)
 * compare transaction ids by content rather than identity.
 */
package com.dorbevel.sql;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggingDestroyable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.Xid;

import oracle.jdbc.pool.OracleXAConnectionCacheImpl;

/**
 * XADataSource that hands out OracleXAPoolConnection objects backed by an
 * OracleXAConnectionCacheImpl.
 */

public class OracleXAPoolDataSource implements XADataSource, Serializable, Runnable, LoggingDestroyable
{
	private String name;

	private OracleXAConnectionCacheImpl source;

	transient protected PrintWriter logWriter;
	
	protected int loginTimeout;

	/**
	 * Timeout in seconds; setTimeout also derives the cache wake-up interval from it.
	 */
	protected int timeout = 60;

	/**
	 * Countdown for idle cleanup: run does nothing at zero. With a value of 2, the first run
	 * lowers it to 1 and the second lowers it to 0 and closes the connections.
	 */
	protected int availConnTimeoutCount = 0;

	protected Hashtable activeXAHandles = new Hashtable();
	/**
	 * A stack holding availConnCount entries at indexes 0 to availConnCount-1; removeCache pops
	 * them from the top.
	 */
	protected OracleXAPoolInfo[] availableConnections = new OracleXAPoolInfo[20];
	protected int availConnCount = 0;
	protected int maxAvailConnCount = 20;

	String username;
	private String password;
	private int minConnections;
	private int maxConnections = 20;
	private boolean isMinConnectionSet=false;
	protected boolean shared = true;
	
	public OracleXAPoolDataSource()
	{
	}

	public OracleXAPoolDataSource(XADataSource source)
	{
		this.source = (OracleXAConnectionCacheImpl) source;
	}

	
	public PrintWriter getLogWriter()
	{
		return logWriter;
	}

	public void setConnectionsShared(boolean shared)
	{
		this.shared = shared;
	}
	
	public void setLogWriter(PrintWriter logWriter)
		throws SQLException
	{
		this.logWriter = logWriter;
		if (source != null)
			source.setLogWriter(logWriter);
	}

	public int getLoginTimeout()
	{
		return loginTimeout;
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
	{
		throw new java.sql.SQLFeatureNotSupportedException();
	}

	public void setLoginTimeout(int loginTimeout)
	{
		this.loginTimeout = loginTimeout;
	}
	
	/**
	 * Returns null after printing a message if the cache throws. The local url variable is only
	 * the fallback value.
	 */
	public String getURL()
	{
		String url = null;
		try
		{
			return source.getURL();
		}
		catch(SQLException s)
		{
			System.out.println("Caught SQLException in getURL");
		}
		return url;
	}

	/**
	 * Sets the base data source used by this data source to create connections.
	 *
	 * @param dataSource The XADataSource this data source will use to create connections.
	 */
	public void setDataSource(XADataSource dataSource)
	{
		source = (OracleXAConnectionCacheImpl) dataSource;
	}

	public XAConnection getXAConnection()
		throws SQLException
	{
		return new OracleXAPoolConnection(this, username, password);
	}

	public XAConnection getXAConnection(String user, String passwd)
		throws SQLException
	{
		return new OracleXAPoolConnection(this, user, passwd);
	}

	public void run()
	{
		if (availConnTimeoutCount > 0)
		{
			removeCache();
		}
	}

	/**
	 * Synchronized so the countdown and array pops cannot interleave with other synchronized
	 * access. Each slot is cleared before its connection is closed. A close failure is printed and
	 * the loop carries on with the remaining entries.
	 */
	public void removeCache()
	{
		synchronized (this)
		{
			if (--availConnTimeoutCount == 0)
			{
				while (availConnCount > 0)
				{
					XAConnection con = availableConnections[--availConnCount].xac;
					availableConnections[availConnCount] = null;
					try
					{
						con.close();
					}
					catch(SQLException e)
					{
						e.printStackTrace();
					}
				}
				
			}
		}
	}

	public void setTimeout(int timeoutInSecs)
		throws SQLException
	{
		timeout = timeoutInSecs;
		// The wake-up interval is a quarter of the timeout plus one, using integer division: a
		// timeout of 60 gives 16, and 0 gives 1.
		source.setThreadWakeUpInterval(timeout/4+1);
		source.setCacheInactivityTimeout(timeout);
	}
	
	public void setMaxConnections(int maxConn)
		throws SQLException
	{
		maxConnections = maxConn;
		source.setMaxLimit(maxConn);
	}

	
	public void setMinConnections(int minConn)
	{
		minConnections = minConn;
	}
	
	
	/**
	 * An explicit user wins, even with a null password. Next comes the configured username with
	 * the stored password, and otherwise the no-argument call. The minimum limit is pushed to the
	 * cache after each call while minConnections is positive and isMinConnectionSet is false.
	 */
	public XAConnection getConnectionXA(String user, String password)
		throws SQLException
	{
		XAConnection pconn = null;
		
		if(user != null)
			pconn = source.getXAConnection(user, password);
		else if(username != null)
			pconn = source.getXAConnection(username, this.password);
		else
			pconn = source.getXAConnection();
		if(!isMinConnectionSet && minConnections > 0)
		{
			source.setMinLimit(minConnections);
		}
		return pconn;
	}

	/**
	 * Closes the underlying cache. A failure is logged only when a logger is given; the data
	 * source name is included in the message.
	 */
	public void destroy(Logger logger)
	{
		if (source != null)
			try
			{
				source.close();
			} catch (SQLException e)
			{
				if (logger != null)
					logger.log(new LogEvent("Error closing JDBC Connection for '"+name+"'", e));
			}
	}

	/**
	 * Two Xids match when the global transaction id bytes, the branch qualifier bytes and the
	 * format id are all equal. If either argument is not an Xid, it falls back to a.equals(b).
	 */
	public boolean equals(Object a, Object b)
	{
		try
		{
			Xid xa = (Xid) a;
			Xid xb = (Xid) b;

			byte[] gidA = xa.getGlobalTransactionId();
			byte[] gidB = xb.getGlobalTransactionId();
			if (gidA.length != gidB.length)
				return false;
			for (int i = 0; i < gidA.length; i++)
				if (gidA[i] != gidB[i])
					return false;

			gidA = xa.getBranchQualifier();
			gidB = xb.getBranchQualifier();
			if (gidA.length != gidB.length)
				return false;
			for (int i = 0; i < gidA.length; i++)
				if (gidA[i] != gidB[i])
					return false;
			if (xa.getFormatId() != xb.getFormatId())
				return false;

			return true;
		}
		catch (ClassCastException e)
		{
			return a.equals(b);
		}
	}

	/**
	 * Each byte is folded in as ret*2+byte, using signed bytes; overflow wraps. Global id {1,2}
	 * gives 1, then 4. Branch {3} then gives 11, and format id 5 gives 16. Xids that equals treats
	 * as equal therefore always hash the same.
	 */
	public int hashCode(Object xid)
	{
		try
		{
			Xid x = (Xid) xid;

			int ret = 0;
			byte[] gid = x.getGlobalTransactionId();
			for (int i = 0; i < gid.length; i++)
				ret = ret * 2 + gid[i];

			gid = x.getBranchQualifier();
			for (int i = 0; i < gid.length; i++)
				ret = ret * 2 + gid[i];
	
			ret += x.getFormatId();

			return ret;
		}
		catch (ClassCastException e)
		{
			return xid.hashCode();
		}
	}

}
