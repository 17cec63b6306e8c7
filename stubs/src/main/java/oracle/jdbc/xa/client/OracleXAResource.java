// Stand-in for the outside Oracle JDBC driver's XA resource (oracle.jdbc.xa.client.OracleXAResource),
// here also the XA connection it belongs to. The XA branch is emulated on one physical connection
// of any JDBC driver as a local transaction (auto-commit off from start to commit or rollback);
// prepare can not make it durable. Its logical connections implement oracle.jdbc.OracleConnection
// and pass every other call on to the physical connection; closing one gives the physical
// connection back to the pool listening on this XA connection.
package oracle.jdbc.xa.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class OracleXAResource implements XAConnection, XAResource
{
  private Connection physical;
  private final List listeners = new ArrayList();
  private String dbLink;
  private int transactionTimeout;

  public OracleXAResource(Connection physical)
  {
    this.physical = physical;
  }

  public void setDBLink(String dbLink)
  {
    this.dbLink = dbLink;
  }

  public XAResource getXAResource()
  {
    return this;
  }

  /**
   * A new logical connection (an oracle.jdbc.internal.OracleConnection) on the physical one.
   */
  public Connection getConnection() throws SQLException
  {
    if (physical == null)
      throw new SQLException("The XA connection was closed");
    return (Connection) Proxy.newProxyInstance(OracleXAResource.class.getClassLoader(),
        new Class[] { oracle.jdbc.internal.OracleConnection.class }, new Handle());
  }

  private class Handle implements InvocationHandler
  {
    private boolean closed;

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
    {
      String name = m.getName();
      if (name.equals("equals"))
        return Boolean.valueOf(proxy == args[0]);
      if (name.equals("hashCode"))
        return Integer.valueOf(System.identityHashCode(proxy));
      if (name.equals("toString"))
        return "logical connection on " + physical;
      if (name.equals("isClosed"))
        return Boolean.valueOf(closed || physical == null || physical.isClosed());
      if (name.equals("close"))
      {
        if (!closed)
        {
          closed = true;
          fire();
        }
        return null;
      }
      if (closed || physical == null)
        throw new SQLException("The connection was closed");
      if (args == null && (name.equals("_getPC") || name.equals("physicalConnectionWithin") || name.equals("getPhysicalConnection") || name.equals("unwrap")))
        return proxy;
      if (name.equals("getUserName"))
        return physical.getMetaData().getUserName();
      if (name.equals("pingDatabase"))
        return Integer.valueOf(physical.isValid(((Integer) args[0]).intValue()) ? 0 : -1);
      try
      {
        return m.invoke(physical, args);
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause();
      }
    }
  }

  private void fire()
  {
    ConnectionEvent event = new ConnectionEvent(this);
    List copy;
    synchronized (listeners)
    {
      copy = new ArrayList(listeners);
    }
    for (Iterator i = copy.iterator(); i.hasNext(); )
      ((ConnectionEventListener) i.next()).connectionClosed(event);
  }

  public void close() throws SQLException
  {
    Connection c = physical;
    physical = null;
    if (c != null)
      c.close();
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

  private Connection physical() throws XAException
  {
    if (physical == null)
      throw new XAException(XAException.XAER_RMFAIL);
    return physical;
  }

  private static XAException error(SQLException e)
  {
    XAException x = new XAException(XAException.XAER_RMERR);
    x.initCause(e);
    return x;
  }

  public void start(Xid xid, int flags) throws XAException
  {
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
