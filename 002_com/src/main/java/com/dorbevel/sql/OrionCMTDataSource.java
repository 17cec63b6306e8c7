/*
 * A pooled data source that takes its physical connections from an XADataSource, so that they can
 * join container-managed transactions. Call setConfig before initFromConfig. initFromConfig picks
 * the XADataSource and then copies the pool settings from the config. getConnection builds
 * connections through ClassOptimizerFactory and, for Oracle drivers, wraps them in a BCEL proxy.
 * Shared connection contexts are kept per transaction in a map guarded by its own lock. After
 * deserialization, readObject rebuilds the transient state by running initFromConfig again.
 */
package com.dorbevel.sql;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.ThreadState;
import com.dorbevel.util.ClassOptimizerFactory;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggingDestroyable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.sql.PooledConnection;
import javax.sql.XADataSource;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.jdbc.pool.OracleXAConnectionCacheImpl;
import oracle.jdbc.xa.client.OracleXADataSource;

/**
* This Class is the CMT version of OrionPooledDataSource
* to support Container Managed Transaction
*/
public class OrionCMTDataSource extends OrionPooledDataSource
	implements Serializable, Cloneable {
    /**
     * Starts empty, so isFatalErrorCode returns false for every code until setFatalErrorCodes is
     * called.
     */
    private int[] m_fatalErrorCodes=new int[0];

    /**
     * The XADataSource to use
     */
    private transient XADataSource m_xaDataSource;

    // This value is here to allow the xads to be serialized.
    // We first write object the serializable DriverManagerXADataSource and
    // then allow it to set itself if it is there.
    private DriverManagerXADataSource m_emulatedXADataSource;

    /**
     * The factory to use to create the proxy clases.
     */
    private transient SQLBCELProxyFactory m_bcelProxyFactory = null;

    /**
     * The name of the db link
     */
    private String m_dblink;

    /**
     * The applications this data source is a part of
     */
    private String m_appName = "";

    /**
     * Table of shared connection contexts, keyed by transaction.
     */
    private transient java.util.HashMap m_sharedConnections =
	new java.util.HashMap();

    /**
     * Must be set through setConfig before initFromConfig runs, which dereferences it without a
     * check. It is not transient, so readObject can run initFromConfig again after
     * deserialization.
     */
    private DataSourceConfig m_config = null;
    /**
     * When no XADataSource is passed in and this is non-null, its class name picks the
     * XADataSource class to instantiate; when it is null, an Oracle XA cache is built.
     */
    private DataSourceConfig m_xaDataSourceConfig = null;


    /**
     * Passes in the applications this data source is a part of.
     * @param p_appName the application names
     */
    public void setAppName(String p_appName) {
	// A null name is ignored, so the previous value stays; that value is "" by default.
	if (p_appName != null)
	    m_appName = p_appName;
    }

    /**
     * @return the applications this data source is a part of
     */
    public String getAppName() {
	return m_appName;
    }

    public void setConfig(DataSourceConfig config) {
       m_config = config;
    }

    public void setXADataSourceConfig(DataSourceConfig xaDSConfig) {
       m_xaDataSourceConfig = xaDSConfig;
    }

    /**
     * Initializes this data source from its configuration, using the given
     * XADataSource if one is passed in.
     */
    public void initFromConfig(XADataSource xads) throws InstantiationException {
       setLocation(m_config.getLocation());

       // Order of choice: an XADataSource passed in by the caller wins, then the Oracle default
       // when no XA config exists, and otherwise the class named in the XA config.
       if (xads != null)
          setXADataSource(xads);
       else if (m_xaDataSourceConfig == null) {
          try {
             OracleXADataSource oxads = new OracleXADataSource();
             // Properties are applied twice: once to the raw Oracle XA source and once to the
             // connection cache that wraps it.
             Application.setDataSourceProperties(oxads, m_config, m_appName);
             OracleXAConnectionCacheImpl oxacci = new OracleXAConnectionCacheImpl(oxads);
             Application.setDataSourceProperties(oxacci, m_config, m_appName);

             setXADataSource(oxacci);
          } catch (java.sql.SQLException e) {
             // The stack trace is printed here because the InstantiationException thrown next
             // carries only a message, not the SQLException cause.
             e.printStackTrace();
             throw new InstantiationException("error in creating OracleXAConnectionCacheImpl");
          }
       }
       else {
          Object oob = null;
          String className = m_xaDataSourceConfig.getClassName();
          try {
             Class cls = Class.forName(className);
             // Needs an accessible no-argument constructor; failures to instantiate or access the
             // class are turned into InstantiationException below.
             oob = cls.newInstance();
          }
          catch (InstantiationException e) {
              throw new InstantiationException(
                  "Unable to initialize DataSource of type " + className);
          }
          catch (IllegalAccessException e) {
              throw new InstantiationException(
                  "Unable to initialize DataSource of type " + className + " (not a public class)");
          }
          catch (ClassNotFoundException e) {
              throw new InstantiationException("Unable to find DataSource of type " + className);
          }
          // A class that loads but is not an XADataSource is rejected before any properties are
          // set on it.
          if (!(oob instanceof javax.sql.XADataSource)) {
              throw new InstantiationException(
                  "Attempting to build: " + className + ".  It must be an instance of XADataSource.");
          }

          Application.setDataSourceProperties(oob, m_config, m_appName);

          XADataSource ds = (XADataSource)oob;

          setXADataSource(ds);
       }

       // The password is copied only together with a username, so a config with no username leaves
       // both credentials unchanged.
       if (m_config.getUsername() != null) {
         setUsername(m_config.getUsername());
         setPassword(m_config.getPassword());
       }

       // Zero or negative values leave the inherited setting unchanged; the same holds for max
       // attempts and min connections below.
       if (m_config.getConnectionRetryInterval() > 0)
         setConnectionRetryInterval(m_config.getConnectionRetryInterval());

       if (m_config.getMaxConnectionAttempts() > 0)
         setMaxConnectionAttempts(m_config.getMaxConnectionAttempts());

       // Unlike the minimum, the maximum is copied even when it is zero or negative.
       setMaxConnections(m_config.getMaxConnections());

       if (m_config.getMinConnections() > 0)
         setMinConnections(m_config.getMinConnections());

       setCleanAvailableConnectionsThreshold(
           m_config.getCleanAvailableConnectionsThreshold());

	   setRacEnabled(m_config.isRacEnabled());

       setTimeout(m_config.getInactivityTimeout());
       // A configured wait timeout of exactly 60000 ms is not passed on, so the pool keeps its own
       // value in that case.
       if (m_config.getWaitTimeout() != 60000L)
           setWaitTimeout(m_config.getWaitTimeout());

       String url = m_config.getURL();
       if (url != null) {
          // This is a substring match, so "jdbc:oracle:thin:@host:1521:db" sets the Oracle flag.
          // These flags are only ever switched on here, never cleared.
          if (url.indexOf("jdbc:oracle:thin:") >=0 || 
			 url.indexOf("jdbc:oracle:oci8:") >= 0 ||
			 url.indexOf("jdbc:oracle:oci:") >= 0)
            setOracleDriver(true);
          else if (url.indexOf("jdbc:db2:") >= 0)
            setIsDB2Driver(true);
       }

       // Let also set the arbitrary parameters
       Application.setDataSourceProperties(this, m_config, m_appName);
    }

    /**
     * Returns a PooledConnection from the underlying DataSource.
     *
     * @exception SQLException error mananting from the DataSource and
     * not from this DataSource.
     */
    protected PooledConnection getPooledConnection() throws SQLException {
        // Fails with a NullPointerException rather than a SQLException if no XADataSource has been
        // set yet.
        if (m_xaDataSource == null)
            throw new NullPointerException("XADataSource was null");

        // Uses the data source's own credentials. With no username, the driver's default
        // no-argument getXAConnection is used.
        if (username == null)
            return m_xaDataSource.getXAConnection();
        else
            return m_xaDataSource.getXAConnection(username, password);
    }

    /**
     * The given credentials are always passed through, even when null.
     */
    protected PooledConnection getPooledConnection(String user, String password) throws SQLException {
        if (m_xaDataSource == null)
            throw new NullPointerException("XADataSource was null");

        return m_xaDataSource.getXAConnection(user, password);
    }

    /**
     * Stores the source, then acts by its type: an Oracle connection cache is handed to the parent
     * pool, and an emulated source is kept in a non-transient field so it survives serialization.
     */
    public void setXADataSource(XADataSource xaDataSource) {
        m_xaDataSource = xaDataSource;

          if (xaDataSource instanceof OracleConnectionCacheImpl) {
              // Oracle's connection cache is handed to the pooled data source
              setOracleConnectionCacheImpl((OracleConnectionCacheImpl)xaDataSource);
          } else if (xaDataSource instanceof DriverManagerXADataSource) {
              m_emulatedXADataSource = (DriverManagerXADataSource)xaDataSource;
          }
    }

    /**
     * Returns the XADataSource being used by this DataSource
     */
    public XADataSource getXADataSource() {
        return m_xaDataSource;
    }

    public Connection getConnection() throws SQLException {
        // Uses the data source's own credentials with the physical cache enabled.
        return getConnection(username, password, true);
    }

    protected Connection getConnection(boolean usePhysicalCache)
        throws SQLException {
        return getConnection(username, password, usePhysicalCache);
	}

    /**
     * Given a username and password, this method will
     * get a connection with those credentials
     *
     * @param username the username to use
     * @param password the password to use
     */
    public Connection getConnection(String username, String password)
	throws SQLException {
	return getConnection(username, password, true);
    }

    protected Connection getConnection(String username, String password, boolean usePhysicalCache)
	throws SQLException {
	Connection c = null;

	// A connection is wrapped in the Oracle BCEL proxy when the Oracle flag is set or the XA
	// source class is one of the two named Oracle classes. Otherwise the connection from
	// ClassOptimizerFactory is returned unwrapped. If no XA source is set, this throws a
	// NullPointerException.
	if (!this.isOracleDriver() &&
			!m_xaDataSource.getClass().getName().equals("oracle.jdbc.xa.client.OracleXADataSource") &&
			!m_xaDataSource.getClass().getName().equals("com.dorbevel.sql.OracleXAPoolDataSource"))
	    c = (Connection)ClassOptimizerFactory.getInstance().getOrionCMTConnection(
                this, username, password, usePhysicalCache);
	else
	    c = (Connection)OracleConnectionBCELProxy.getConnectionBCELProxy(
		    ClassOptimizerFactory.getInstance().getOrionCMTConnection(this, username, password, usePhysicalCache),
            getBCELFactory());

	return c;
    }

    public void setdblink(String dblink) {
        // The debug line is printed only when the system property transaction.debug equals "true",
        // ignoring case.
        if (System.getProperty("transaction.debug","false").equalsIgnoreCase("true"))
            System.out.println("Setting dblink in OrionPooledDataSource2" + dblink);

        // Stored in upper case; a null argument throws a NullPointerException here.
        m_dblink = dblink.toUpperCase();
    }

    /**
     * @return the dblink use by this data source
     */
    public String getdblink() {
        return m_dblink;
    }

    protected void debug(String String) {
	System.out.println("Thr[" +
			   ThreadState.getCurrentState().toString() +
			   "]-OrionCMTDataSource." + String);
    }

    /**
     * Synchronized so that concurrent first callers build a single factory. Its class loader's
     * parent is the context loader of the first calling thread. The field is transient, so after
     * deserialization the factory is rebuilt on first use.
     */
    private synchronized SQLBCELProxyFactory getBCELFactory()
    {
        if (m_bcelProxyFactory == null) {
            m_bcelProxyFactory = new SQLBCELProxyFactory(
                    new BCELProxyClassLoader(Thread.currentThread().getContextClassLoader()));
        }

        return m_bcelProxyFactory;
    }

    /**
     * Destroy's this data source
     */
    public void destroy(Logger logger) {
        // Tears down the parent pool first, then the XA source when it supports logging destroy.
        // The reference is then cleared, so later connection requests fail.
        super.destroy(logger);

        if (m_xaDataSource instanceof LoggingDestroyable)
            ((LoggingDestroyable)m_xaDataSource).destroy(logger);
        m_xaDataSource = null;
    }

    /**
     * Two-level map: transaction to a map keyed by (this data source, username, password) to the
     * context. A second put for an equal key replaces the earlier context.
     */
    protected void addSharedConnectionContext(ApplicationServerTransaction tranaction,
					      String username, String password,
					      SharedConnectionContext scc) {

	synchronized (m_sharedConnections) {
	    HashMap sharedConnectionLoc = (HashMap)
		m_sharedConnections.get(tranaction);

	    if (sharedConnectionLoc == null) {
		sharedConnectionLoc = new HashMap();
		m_sharedConnections.put(tranaction, sharedConnectionLoc);
	    }
	    sharedConnectionLoc.put(
	      new SharedConnectionContextKey(this, username, password), scc);
	}
    }

    /**
     * Returns null when the transaction has no contexts or none for these credentials.
     */
    protected SharedConnectionContext getSharedConnectionContext(
	ApplicationServerTransaction tranaction,
	String username, String password) {

	SharedConnectionContext sc = null;

	synchronized (m_sharedConnections) {
	    HashMap sharedConnectionLoc = (HashMap)
		m_sharedConnections.get(tranaction);
	    if (sharedConnectionLoc != null) {
		sc = (SharedConnectionContext)
		    sharedConnectionLoc.get(
		      new SharedConnectionContextKey(this,
						     username, password));
	    }
	}
	return sc;    // None yet
    }


    /**
     * Drops every context of the transaction in one step, whatever the credentials.
     */
    protected void removeAllSharedConnectionContexts(
	ApplicationServerTransaction transaction) {

	synchronized (m_sharedConnections) {
	    m_sharedConnections.remove(transaction);
        }
    }

    /**
     * Recreates the transient map first, then rebuilds the XA source. A serialized emulated source
     * is reused; otherwise one is built from the config. An InstantiationException becomes an
     * IOException, so deserialization fails.
     */
    private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException, java.io.IOException {
        ois.defaultReadObject();
        m_sharedConnections = new HashMap();
	try {
            if (m_emulatedXADataSource != null)
                initFromConfig(m_emulatedXADataSource);
            else
		initFromConfig((XADataSource)null);
        }
        catch (InstantiationException ie) {
            throw new java.io.IOException("Exception initializing data source.  Exception: " + ie);
        }

    }

    public int[] getFatalErrorCodes()
    {
        return m_fatalErrorCodes;
    }


    public void setFatalErrorCodes(int[] fatalErrorCodes)
    {
        // Copies the argument, so later changes to the caller's array do not affect this data
        // source; a null argument throws a NullPointerException.
        m_fatalErrorCodes=new int[fatalErrorCodes.length];
        for(int i=0; i<fatalErrorCodes.length; i++)
            m_fatalErrorCodes[i]=fatalErrorCodes[i];
    }

    public boolean isFatalErrorCode(int errorCode)
    {
        // Linear scan; for example, with codes {17002, 17008}, code 17008 returns true on the
        // second pass.
        for(int i=0; i<m_fatalErrorCodes.length; i++)
            if(m_fatalErrorCodes[i]==errorCode)
                return true;
        return false;
    }

}
