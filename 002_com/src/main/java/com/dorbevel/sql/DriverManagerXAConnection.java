package com.dorbevel.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * An XA connection emulated on a plain physical connection: a branch is a local transaction of the
 * connection (auto-commit off from start to commit or rollback). Prepare can not make the branch
 * durable, so its outcome is only settled at commit.
 */
public class DriverManagerXAConnection extends DriverManagerPooledConnection implements XAConnection, XAResource
{
  /**
   * Starts at 0 and holds whatever value setTransactionTimeout was last given, negative included.
   */
  private int transactionTimeout;

  public DriverManagerXAConnection(Connection physicalConnection)
  {
    super(physicalConnection);
  }

  public XAResource getXAResource()
  {
    return this;
  }

  private Connection physical() throws XAException
  {
    // A connection that is already gone is reported as a resource manager failure, not as a
    // NullPointerException.
    if (physicalConnection == null)
      throw new XAException(XAException.XAER_RMFAIL);
    return physicalConnection;
  }

  private static XAException error(SQLException e)
  {
    // Keeps the SQLException as the cause, so the driver's message and SQL state reach the
    // transaction manager.
    XAException x = new XAException(XAException.XAER_RMERR);
    x.initCause(e);
    return x;
  }

  public void start(Xid xid, int flags) throws XAException
  {
    // A joined or resumed branch was already started on this connection, so auto-commit is already
    // off.
    if ((flags & (TMJOIN | TMRESUME)) != 0)
      return;
    try
    {
      physical().setAutoCommit(false);
    }
    catch (SQLException e)
    {
      throw error(e);
    }
  }

  public void end(Xid xid, int flags)
  {
  }

  public int prepare(Xid xid)
  {
    return XA_OK;
  }

  public void commit(Xid xid, boolean onePhase) throws XAException
  {
    try
    {
      physical().commit();
      // Reached only after commit succeeds; if commit throws, auto-commit stays off.
      physical().setAutoCommit(true);
    }
    catch (SQLException e)
    {
      throw error(e);
    }
  }

  public void rollback(Xid xid) throws XAException
  {
    try
    {
      physical().rollback();
      physical().setAutoCommit(true);
    }
    catch (SQLException e)
    {
      throw error(e);
    }
  }

  public void forget(Xid xid)
  {
  }

  /**
   * No branch outlives its connection, so none is left to recover.
   */
  public Xid[] recover(int flag)
  {
    return new Xid[0];
  }

  public boolean isSameRM(XAResource resource)
  {
    return resource == this;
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
}
