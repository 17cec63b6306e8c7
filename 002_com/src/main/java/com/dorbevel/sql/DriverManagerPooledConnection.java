package com.dorbevel.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A physical connection that hands out one logical connection at a time; closing the logical
 * connection tells the listeners (the pool) instead of closing the physical one.
 */
public class DriverManagerPooledConnection implements PooledConnection
{
  protected Connection physicalConnection;
  private DriverManagerConnectionPoolConnection handle;
  private final List listeners = new ArrayList();

  public DriverManagerPooledConnection(Connection physicalConnection)
  {
    this.physicalConnection = physicalConnection;
  }

  /**
   * A new logical connection; one still open from before is closed without notice.
   */
  public synchronized Connection getConnection() throws SQLException
  {
    if (physicalConnection == null)
      throw new SQLException("The pooled connection was closed");
    if (handle != null)
      handle.connection = null;
    return handle = new DriverManagerConnectionPoolConnection(this, physicalConnection);
  }

  /**
   * Called when the logical connection is closed.
   */
  void logicalConnectionClosed(DriverManagerConnectionPoolConnection connection)
  {
    synchronized (this)
    {
      if (handle == connection)
        handle = null;
    }
    ConnectionEvent event = new ConnectionEvent(this);
    List copy;
    synchronized (listeners)
    {
      copy = new ArrayList(listeners);
    }
    for (Iterator i = copy.iterator(); i.hasNext(); )
      ((ConnectionEventListener) i.next()).connectionClosed(event);
  }

  public synchronized void close() throws SQLException
  {
    if (handle != null)
      handle.connection = null;
    handle = null;
    Connection c = physicalConnection;
    physicalConnection = null;
    if (c != null)
      c.close();
  }

  /**
   * Takes the physical connection away from the logical connection in use, so that its work ends.
   */
  public synchronized void forceCancel()
  {
    if (handle != null)
      handle.connection = null;
    handle = null;
  }

  /**
   * Closes the physical connection even while a logical connection uses it.
   */
  public void forceClose() throws SQLException
  {
    close();
  }

  public void addConnectionEventListener(ConnectionEventListener listener)
  {
    synchronized (listeners)
    {
      listeners.add(listener);
    }
  }

  public void removeConnectionEventListener(ConnectionEventListener listener)
  {
    synchronized (listeners)
    {
      listeners.remove(listener);
    }
  }

  /**
   * Statements are not pooled here, so statement listeners are never told anything.
   */
  public void addStatementEventListener(StatementEventListener listener)
  {
  }

  public void removeStatementEventListener(StatementEventListener listener)
  {
  }
}
