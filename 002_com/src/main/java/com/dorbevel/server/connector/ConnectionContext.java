/*
 * Holds the state a connection manager keeps for one managed connection while it takes part in a
 * transaction: the JAAS login context, the connection's XA resource, and the current XA or local
 * transaction. It registers as a JTA Synchronization. When the transaction completes, it flags
 * itself as ended and reports the managed connection, local transaction and completion status back
 * to the manager that created it.
 */
package com.dorbevel.server.connector;

import com.dorbevel.server.ApplicationServerTransaction;

import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.login.LoginContext;
import javax.transaction.Synchronization;
import javax.transaction.xa.XAResource;

public class ConnectionContext
  implements Synchronization
{
  private ManagedConnection m_mc;
  private LoginContext m_loginContext; // JAAS login informations
  private XAResource m_resource;  // As provided by the Managed Connection
  private ApplicationConnectionManager m_connectionManager;
  private ApplicationServerTransaction m_xaTransaction;
  private LocalTransaction m_localTransaction;
  /**
   * Starts false and is set only in afterCompletion; nothing here clears it again, so once true it
   * stays true for this context.
   */
  private boolean m_transactionEnded;

  /**
   * Package-private. The XA resource and both transactions start as null and stay null until the
   * setters fill them in.
   */
  ConnectionContext(ApplicationConnectionManager connectionManager,
                    ManagedConnection         mc,
                    LoginContext              loginContext)
  { m_connectionManager = connectionManager;
    m_mc = mc;
    m_loginContext = loginContext;
    m_resource = null;
    m_xaTransaction = null;
    m_localTransaction = null;
    m_transactionEnded = false;
  }

  public XAResource getResource()
  { return m_resource;
  }

  public LoginContext getLoginContext()
  { return m_loginContext;
  }

  public ApplicationServerTransaction getXATransaction()
  { return m_xaTransaction;
  }

  public LocalTransaction getLocalTransaction()
  { return m_localTransaction;
  }

  public boolean isTransactionEnded()
  { return m_transactionEnded;
  }

  /**
   * Defines the XA resource associated with the connection.
   * @param resource The XAResource
   */
  public void setResource(XAResource resource)
  { m_resource = resource;
  }

  public void setXATransaction(ApplicationServerTransaction xaTransaction)
  { m_xaTransaction = xaTransaction;
  }

  public void setLocalTransaction(LocalTransaction localTransaction)
  { m_localTransaction = localTransaction;
  }

  // Synchronization interface
  public void beforeCompletion()
  {
  }

  /**
   * Implements the javax.transaction.Synchronization interface. This
   * method is used to get informed about transaction completion.
   * @param status *_STATUS values.
   */
  public void afterCompletion(int status)
  {
    m_transactionEnded = true;
    // Passes the local transaction, which is still null if setLocalTransaction was never called.
    // The status is the JTA completion status given to afterCompletion.
    m_connectionManager.jtaTransactionEnded(m_mc, m_localTransaction, status);
  }
}
