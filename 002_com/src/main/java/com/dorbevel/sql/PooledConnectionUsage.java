/*
 * Tracks one pool entry: it holds the owning data source and the credentials, and it opens its
 * physical PooledConnection lazily. It registers itself as a listener on that connection. A close
 * event hands the entry back to the data source, and an error event discards the connection and
 * removes the entry.
 */
package com.dorbevel.sql;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

public class PooledConnectionUsage implements ConnectionEventListener
{
    private OrionPooledDataSource pooledDataSource;
    /**
     * Null until the first getPooledConnection call. It becomes null again after an error, or
     * after a close when an Oracle connection cache is in use.
     */
    public PooledConnection connection;
    private String m_user;
    private String m_password;

    public PooledConnectionUsage(OrionPooledDataSource pooledDataSource,
				 String user, String password)
    {
        this.pooledDataSource = pooledDataSource;
	this.m_user = user;
	this.m_password = password;
    }

    public String getUser() {
	return m_user;
    }

    public String getPassword() {
	return m_password;
    }

    public PooledConnection getPooledConnection() throws SQLException
    {
        // An open connection is reused; a new physical connection is created only when none is
        // held.
        if (connection == null)
        {
	    try
	    {
		connection = pooledDataSource.getPooledConnection(m_user, m_password);

                if (pooledDataSource.logWriter != null)
                    pooledDataSource.logWriter.println("Created new physical connection: " + connection);
                else if (DriverManagerDataSource.DEBUG)
                    System.out.println("Created new physical connection: " + connection);
            }
            finally  {
                // If creation threw or returned null, this entry is removed from the data source
                // with flag false, and any exception still propagates.
                if (connection == null)
                    pooledDataSource.removeUsedConnection(this, false);
            }

            if (connection != null)
            {
                // The listener is added only when a new connection is created, so it is registered
                // once per physical connection.
                connection.addConnectionEventListener(this);
            }
        }

        return connection;
    }

    /**
     * Called when the connection is closed
     */

    public void connectionClosed(ConnectionEvent event)
    {
        // Hands the entry back to the data source with flag true; the error path below uses false.
        pooledDataSource.removeUsedConnection(this, true);

        if (pooledDataSource.getOracleConnectionCacheImpl() != null) {
            //
            //  Set the connection to null here so that this
            //   pooledConnection is not re-used; the next call to
            //   getPooledConnection() creates a new one.
            //
            connection = null;
        }

        if (pooledDataSource.logWriter != null)
            pooledDataSource.logWriter.println(pooledDataSource.source + ": Releasing connection " + event.getSource() + " to pool (Pool size: " + pooledDataSource.getCachedConnections() + ")");
        else if (DriverManagerDataSource.DEBUG)
            System.out.println(pooledDataSource.source + ": Releasing connection " + event.getSource() + " to pool (Pool size: " + pooledDataSource.getCachedConnections() + ")");
    }

    /**
     * Called when there is an error in the connection
     */

    public void connectionErrorOccurred(ConnectionEvent connectionEvent)
    {
        pooledDataSource.removeUsedConnection(this, false);

        boolean cleanAvailableConnections=false;

        if (pooledDataSource.logWriter != null)
        {
            pooledDataSource.logWriter.println("Error in connection:");
            connectionEvent.getSQLException().printStackTrace(pooledDataSource.logWriter);
        }
        else if (DriverManagerDataSource.DEBUG)
            connectionEvent.getSQLException().printStackTrace();

	if (connection != null)
        {
            try {
                // The listener is removed and the field cleared before close, so this entry no
                // longer points at the broken connection even if close throws.
                connection.removeConnectionEventListener(this);
                PooledConnection c = connection;
                connection = null;
                c.close();
                // Idle connections are cleaned only when the broken connection closed without an
                // exception.
                cleanAvailableConnections = true;
            }
            catch (SQLException e) {
                // errors while closing the broken connection are ignored
            }
	}

	// Called whether or not a connection was held or closed.
	pooledDataSource.removeOnError(this);

	if (cleanAvailableConnections) {
            pooledDataSource.cleanAvailableConnections();
        }
    }
}
