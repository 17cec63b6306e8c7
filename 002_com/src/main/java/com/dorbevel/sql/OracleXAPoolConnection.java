package com.dorbevel.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XA connection and resource of an OracleXAPoolDataSource: each transaction branch gets a
 * physical XA connection of the pool (the branch's connection when connections are shared and the
 * branch is known, else an idle one or a new one from the cache), and gives it back to the idle
 * connections when the branch ends and no other connection sharing the branch holds it.
 */
public class OracleXAPoolConnection implements XAConnection, XAResource
{
  private final OracleXAPoolDataSource pool;
  private final String user;
  private final String password;
  private XAConnection xac;
  private final List listeners = new ArrayList();
  private int transactionTimeout;

  public OracleXAPoolConnection(OracleXAPoolDataSource pool, String user, String password)
  {
    this.pool = pool;
    this.user = user;
    this.password = password;
  }

  /**
   * An idle physical connection of the pool, or a new one.
   */
  private XAConnection acquire() throws SQLException
  {
    XAConnection c = null;
    synchronized (pool)
    {
      if (pool.availConnCount > 0)
      {
        c = pool.availableConnections[--pool.availConnCount].xac;
        pool.availableConnections[pool.availConnCount] = null;
      }
    }
    if (c == null)
      c = pool.getConnectionXA(user, password);
    synchronized (listeners)
    {
      for (Iterator i = listeners.iterator(); i.hasNext(); )
        c.addConnectionEventListener((ConnectionEventListener) i.next());
    }
    return c;
  }

  /**
   * Puts a physical connection back among the idle ones, or closes it when they are full.
   */
  private void release(XAConnection c)
  {
    synchronized (listeners)
    {
      for (Iterator i = listeners.iterator(); i.hasNext(); )
        c.removeConnectionEventListener((ConnectionEventListener) i.next());
    }
    synchronized (pool)
    {
      if (pool.availConnCount < Math.min(pool.maxAvailConnCount, pool.availableConnections.length))
      {
        pool.availableConnections[pool.availConnCount++] = new OracleXAPoolInfo(pool, null, c);
        pool.availConnTimeoutCount = pool.timeout;
        return;
      }
    }
    try
    {
      c.close();
    }
    catch (SQLException e)
    {
    }
  }

  private static XAException error(SQLException e)
  {
    XAException x = new XAException(XAException.XAER_RMERR);
    x.initCause(e);
    return x;
  }

  private static XAResource xa(XAConnection c) throws XAException
  {
    try
    {
      return c.getXAResource();
    }
    catch (SQLException e)
    {
      throw error(e);
    }
  }

  public synchronized Connection getConnection() throws SQLException
  {
    if (xac == null)
      xac = acquire();
    return xac.getConnection();
  }

  public XAResource getXAResource()
  {
    return this;
  }

  public synchronized void start(Xid xid, int flags) throws XAException
  {
    OracleXAPoolInfo key = new OracleXAPoolInfo(pool, xid, null);
    OracleXAPoolInfo branch = pool.shared ? (OracleXAPoolInfo) pool.activeXAHandles.get(key) : null;
    if (branch != null)
    {
      if (xac != branch.xac)
      {
        if (xac != null)
          release(xac);
        branch.users++;
      }
      xac = branch.xac;
      xa(xac).start(xid, (flags & (TMJOIN | TMRESUME)) != 0 ? flags : TMJOIN);
      return;
    }
    try
    {
      if (xac == null)
        xac = acquire();
    }
    catch (SQLException e)
    {
      throw error(e);
    }
    xa(xac).start(xid, flags);
    pool.activeXAHandles.put(key, new OracleXAPoolInfo(pool, xid, xac));
  }

  private XAResource resource(Xid xid) throws XAException
  {
    OracleXAPoolInfo branch = (OracleXAPoolInfo) pool.activeXAHandles.get(new OracleXAPoolInfo(pool, xid, null));
    if (branch == null)
    {
      synchronized (this)
      {
        try
        {
          if (xac == null)
            xac = acquire();
        }
        catch (SQLException e)
        {
          throw error(e);
        }
        return xa(xac);
      }
    }
    return xa(branch.xac);
  }

  /**
   * Ends the branch: its physical connection goes back to the idle ones, unless another
   * OracleXAPoolConnection that shares the branch still holds it; that one gives it back when it
   * closes.
   */
  private synchronized void finish(Xid xid)
  {
    OracleXAPoolInfo branch = (OracleXAPoolInfo) pool.activeXAHandles.remove(new OracleXAPoolInfo(pool, xid, null));
    if (branch == null)
      return;
    if (xac == branch.xac)
    {
      xac = null;
      branch.users--;
    }
    if (branch.users == 0)
      release(branch.xac);
  }

  public void end(Xid xid, int flags) throws XAException
  {
    resource(xid).end(xid, flags);
  }

  public int prepare(Xid xid) throws XAException
  {
    int vote = resource(xid).prepare(xid);
    if (vote == XA_RDONLY)
      finish(xid);
    return vote;
  }

  public void commit(Xid xid, boolean onePhase) throws XAException
  {
    try
    {
      resource(xid).commit(xid, onePhase);
    }
    finally
    {
      finish(xid);
    }
  }

  public void rollback(Xid xid) throws XAException
  {
    try
    {
      resource(xid).rollback(xid);
    }
    finally
    {
      finish(xid);
    }
  }

  public void forget(Xid xid) throws XAException
  {
    try
    {
      resource(xid).forget(xid);
    }
    finally
    {
      finish(xid);
    }
  }

  public synchronized Xid[] recover(int flag) throws XAException
  {
    try
    {
      if (xac == null)
        xac = acquire();
    }
    catch (SQLException e)
    {
      throw error(e);
    }
    return xa(xac).recover(flag);
  }

  public boolean isSameRM(XAResource resource)
  {
    return resource instanceof OracleXAPoolConnection && ((OracleXAPoolConnection) resource).pool == pool;
  }

  public int getTransactionTimeout()
  {
    return transactionTimeout;
  }

  public boolean setTransactionTimeout(int seconds)
  {
    transactionTimeout = seconds;
    return true;
  }

  /**
   * Gives a physical connection that serves no branch back to the pool.
   */
  public synchronized void close()
  {
    if (xac == null)
      return;
    for (Iterator i = pool.activeXAHandles.values().iterator(); i.hasNext(); )
    {
      OracleXAPoolInfo branch = (OracleXAPoolInfo) i.next();
      if (branch.xac == xac)
      {
        xac = null;
        branch.users--;
        return;
      }
    }
    release(xac);
    xac = null;
  }

  public void addConnectionEventListener(ConnectionEventListener listener)
  {
    synchronized (listeners)
    {
      listeners.add(listener);
    }
    synchronized (this)
    {
      if (xac != null)
        xac.addConnectionEventListener(listener);
    }
  }

  public void removeConnectionEventListener(ConnectionEventListener listener)
  {
    synchronized (listeners)
    {
      listeners.remove(listener);
    }
    synchronized (this)
    {
      if (xac != null)
        xac.removeConnectionEventListener(listener);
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
