package com.dorbevel.sql;

import com.dorbevel.server.ApplicationServerTransaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.sql.XAConnection;
import javax.transaction.Synchronization;

/**
 * The physical connection that the OrionCMTConnections of one data source and user share within a
 * global transaction. When the transaction completes, the context is dropped from the data source,
 * and the physical connection goes back to the pool unless a connection still uses it (it then
 * goes back when that connection closes).
 */
public class SharedConnectionContext implements Synchronization
{
  private final ApplicationServerTransaction transaction;
  private final Connection physicalConnection;
  private final XAConnection pooledConnection;
  private final PooledConnectionUsage pooledConnectionUsage;
  private final OrionCMTDataSource dataSource;
  /**
   * Guarded by this.
   */
  private final Set sharedConnections = new HashSet();

  public SharedConnectionContext(ApplicationServerTransaction transaction, Connection physicalConnection, XAConnection pooledConnection,
                                 PooledConnectionUsage pooledConnectionUsage, OrionCMTDataSource dataSource)
  {
    this.transaction = transaction;
    this.physicalConnection = physicalConnection;
    this.pooledConnection = pooledConnection;
    this.pooledConnectionUsage = pooledConnectionUsage;
    this.dataSource = dataSource;
    try
    {
      transaction.registerSynchronization(this);
    }
    catch (Exception e)
    {
      // A transaction that can no longer register ends without this context; its connections
      // then give the physical connection back when they close.
    }
  }

  public Connection getPhysicalConnection()
  {
    return physicalConnection;
  }

  public XAConnection getPooledConnection()
  {
    return pooledConnection;
  }

  public PooledConnectionUsage getPooledConnectionUsage()
  {
    return pooledConnectionUsage;
  }

  public synchronized void addSharedConnection(OrionCMTConnection connection)
  {
    sharedConnections.add(connection);
  }

  public synchronized void removeSharedConnection(OrionCMTConnection connection)
  {
    sharedConnections.remove(connection);
  }

  /**
   * Nothing to do before completion.
   */
  public void beforeCompletion()
  {
  }

  public void afterCompletion(int status)
  {
    // Removed first, so later requests in this transaction do not find a context whose physical
    // connection may be closing. Commit and rollback are handled alike.
    dataSource.removeAllSharedConnectionContexts(transaction);
    synchronized (this)
    {
      // Connections still open keep the physical connection, and it goes back when the last of
      // them closes.
      if (!sharedConnections.isEmpty())
        return;
    }
    try
    {
      OrionCMTConnection.closePhysicalConnection(physicalConnection, pooledConnectionUsage, pooledConnection);
    }
    catch (SQLException e)
    {
      // The transaction has already completed, so a close failure is only printed when debugging.
      if (DriverManagerDataSource.DEBUG)
        e.printStackTrace();
    }
  }
}
