package com.dorbevel.sql;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.util.SystemUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import javax.sql.ConnectionEvent;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;

import oracle.jdbc.xa.client.OracleXAResource;

/**
 * Connection handed out under container-managed transactions; the physical connection can change
 * between calls because intercept() rebinds it whenever the thread's global transaction differs
 * from the one last seen. While a global transaction is current, commit, rollback,
 * setAutoCommit(true) and savepoints are refused.
 */
public class OrionCMTConnection extends FilterConnection
{

  protected static final boolean JTAdebug = System.getProperty("transaction.debug", "false").equalsIgnoreCase("true");

  private ApplicationServerTransaction m_currentTransaction;
  private OrionCMTDataSource           m_dataSource;
  private String                       m_username;
  private String                       m_password;
  private boolean                      m_closed;
  private Throwable                    m_stackTrace;
  private PooledConnectionUsage        m_pooledConnectionUsage = null;
  private XAConnection                 m_xaConnection = null;
  private SharedConnectionContext      m_sharedConnectionContext = null;
  private PooledConnectionUsage        m_savedPooledConnectionUsage = null;
  private XAConnection                 m_savedXAConnection = null;
  private Connection                   m_savedConnection = null;
  private boolean                      m_localTxActive = false;
  private boolean                      m_autoCommit = true;
  private boolean                      m_connectionsShareable = true;
  private boolean                      m_indbCoord = false;

  /**
   * - Calls the super constructor, passing in null since there is no Connection
   * available yet.  Saves the pertinent info for getting the connection in later.
   * - Tries to fetch a transaction from the ThreadState object
   * - if connections are shareable and a global transaction is active (not committing),
   * the physical connection already associated with that transaction is shared
   * - If there is no connection available, this fetches one and enlists it into the current
   * transaction.
   */
  public OrionCMTConnection(OrionCMTDataSource dataSource, String username, String password, boolean connectionsShareable) throws SQLException
  {
    super(null);

    ThreadState state;

    m_dataSource = dataSource;
    m_username = username;
    m_password = password;
    m_connectionsShareable = connectionsShareable;

    if (SystemUtils.getSystemBoolean("jdbc.connection.debug", false))
      m_stackTrace = new Throwable("OrionCMTConnection created");

    // Grab the current thread state object
    state = ThreadState.getCurrentState();

    // Share a physical connection only when connections are shareable and there is
    // a global transaction that is not committing.
    if ( connectionsShareable && (! globalTxNullOrCommitting(state.transaction)) )
    {
      // As long as connections are shareable, can declare new connection or extract shared connection
      // Determine if there is already a connection for current global transaction.
      m_sharedConnectionContext = m_dataSource.getSharedConnectionContext(state.transaction, m_username, m_password);
      if (m_sharedConnectionContext != null)
      {
        sharePhysicalConnection();
      }
      else
      {
        // didn't find a shared context, so create a new one
        getConnection();
        enlist(state);
      }

      // can only do this when connections are shareable
      addSharedConnection();
    }
    else
    { 
      // No current transaction or not shareable...get physical connection and enlist if needed.
      getConnection();
      if (!globalTxNullOrCommitting(state.transaction))
        enlist(state);
    }

    m_currentTransaction = state.transaction;

    if (JTAdebug)
    {
      debug("Constructor(source, username, password): begin");
      debug("Constructor(source, username, password): begin---source = " + dataSource);
      debug("Constructor(source, username, password): begin---source.TXSource = " + dataSource.getXADataSource());
      debug("Constructor(source, username, password): begin---username = " + username);
      debug("Constructor(source, username, password): end---Created:: " + this);
      debug("Constructor(source, username, password): end");
    }
  }

  /**
   * Treats a transaction in STATUS_COMMITTING like no transaction, so a connection opened during
   * commit is not shared or enlisted. As a side effect it sets m_indbCoord, which makes close()
   * release the physical connection directly instead of leaving it with a shared context; once
   * set, it stays set until close().
   */
  private boolean globalTxNullOrCommitting(ApplicationServerTransaction txn) throws SQLException
  {
    // if tx is null, return true
    if (txn == null)
      return true;

    // check transaction status and handle status value
    int txnStatus = 0;
    try
    {
      txnStatus = txn.getStatus();
    }
    catch (SystemException se)
    {
      throw new SQLException("Got SystemException getting global transaction status.  Exception: " + se.getMessage());
    }

    // Every status other than COMMITTING, including rolled back or marked for rollback, counts as
    // an active global transaction here.
    if (txnStatus != Status.STATUS_COMMITTING)
      return false;

    m_indbCoord = true;
    return true;
  }

  private void getConnection() throws SQLException
  {
    OPDSConnection opdsConnection = null;

    if (m_username == null)
      opdsConnection = m_dataSource.getOPDSConnection();
    else
      opdsConnection = m_dataSource.getOPDSConnection(m_username, m_password);

    m_xaConnection = (XAConnection) opdsConnection.getPooledConnection();
    connection = opdsConnection.getConnection();
    m_pooledConnectionUsage = opdsConnection.getPooledConnectionUsage();
    // A freshly obtained connection is assumed to start in auto-commit mode; this flag decides
    // whether intercept() considers a local transaction active.
    m_autoCommit = true;

    // The XA resource is asked for twice, once for the type test and once for the cast; the dblink
    // from the data source is applied only to Oracle XA resources.
    if (m_xaConnection.getXAResource() instanceof OracleXAResource)
    {
      if (JTAdebug)
        debug("setConnection()---setting xaresource to dblink = " + m_dataSource.getdblink());

      ((OracleXAResource)(m_xaConnection.getXAResource())).setDBLink(m_dataSource.getdblink());
    }
  }

  /**
   * Registers this wrapper with the shared context for the thread's transaction, creating and
   * publishing a new context around the current physical connection when none exists yet. It does
   * nothing without a transaction, so callers must have set connection, m_xaConnection and
   * m_pooledConnectionUsage first.
   */
  private void addSharedConnection() throws SQLException
  {
    // Add connection to the Vector of connections sharing current physical connection
    ThreadState state = ThreadState.getCurrentState();
    if (state.transaction != null)
    {
      m_sharedConnectionContext = m_dataSource.getSharedConnectionContext(state.transaction, m_username, m_password);

      if (m_sharedConnectionContext == null) 
      {
        m_sharedConnectionContext = new SharedConnectionContext(state.transaction,
                                                                connection,
                                                                m_xaConnection,
                                                                m_pooledConnectionUsage,
                                                                m_dataSource);
        m_dataSource.addSharedConnectionContext(state.transaction, m_username, m_password, m_sharedConnectionContext);
      }

      m_sharedConnectionContext.addSharedConnection(this);
    }
  }

  /**
   * Run before each delegated operation. It reopens a physical connection lazily, and when the
   * thread's global transaction is not the one last seen it commits any pending local work, then
   * either enlists the connection or switches to the physical connection already bound to that
   * transaction. It always records the thread's transaction as current, even when it throws.
   */
  public void intercept() throws SQLException
  {
    if (JTAdebug)
    {
      debug("intercept(): begin");
      debug("intercept(): begin---this = " + this);

      if ("true".equalsIgnoreCase(System.getProperty("exceptionStacktrace"))) 
      {
        new Exception().printStackTrace(); 
      }
    }

    // If this OrionCMTConnection has ever been closed, throw an exception.
    // This allows people to try to connect either a PreparedStatement or
    // a Statement which is still referencing the now-closed OrionCMTConnection
    // and have an exception thrown.

    if (m_closed)
      throw new SQLException("The connection was closed");

    // Initialize the local variables needed
    int txnStatus = Status.STATUS_UNKNOWN;

    // Grab the current thread state and attempt to get a transaction
    ThreadState state = ThreadState.getCurrentState();

    try
    {
      // set txnStatus
      if ( globalTxNullOrCommitting(state.transaction) )
      {
        // The connection can be null after a shared connection was disassociated or a previous
        // close; a new pooled connection is taken in that case.
        if (connection == null)
          getConnection();
        // a local transaction is active whenever auto-commit is off
        m_localTxActive = !m_autoCommit;
      }
      else
      {
        // This status is read only for debug output; the decision below depends only on
        // transaction identity.
        txnStatus = state.transaction.getStatus();

        if (JTAdebug)
          debug("intercept(): begin---TRANSACTION.STATUS = " + ApplicationServerTransaction.getStatusName(txnStatus));

        if (isGlobalTxBoundaryCrossed(state))
        {
          // global boundary crossed -- need to handle special cases
          if (connection != null && m_localTxActive)
          {
            // Local work has to be committed before the connection joins a global transaction,
            // otherwise it would become part of the XA branch or be rejected.
            connection.commit();
            m_localTxActive = false;
          }

          // handle special case -- when connections aren't shareable.
          if (! m_connectionsShareable)
          {
            // When connections are not shareable, a null connection here would make enlist fail;
            // enlist reads m_xaConnection without checking it.
            enlist(state);
          }
          else
          {
            // handle case when connections are shareable
            m_sharedConnectionContext = m_dataSource.getSharedConnectionContext(state.transaction, m_username, m_password);
            if (m_sharedConnectionContext == null) 
            {
              if (connection == null)
                getConnection();
              enlist(state);
            }
            else
            {
              // Already have a physical connection associated with this transaction.  Save the
              // current physical connection and switch to the shared one.
              if (connection != null)
                savePhysicalConnection();
              sharePhysicalConnection();
            }

            // This looks up the context again and adds this wrapper to it; after the enlist branch
            // it creates the context for the new transaction.
            addSharedConnection();

          } // Shared connection enlisted into new transaction
        } // isGlobalTxBoundaryCrossed
      } // state.transaction != null and not STATUS_COMMITTING
    }
    catch (SystemException se)
    {
      throw new SQLException(se.getMessage());
    }
    finally
    {
      if (JTAdebug)
      {
        if (this.connection == null)
          debug("intercept(): end");
        else
          debug("intercept(): end---this.connection = " + this.connection.toString());
        debug("intercept(): end---setting currentTxn = state.transaction = " + state.transaction);
        debug("intercept(): end");
      }

      m_currentTransaction = state.transaction;
    }
  }

  /**
   * Closing twice is harmless. A pending local transaction is committed only when no global
   * transaction was current; the saved connection is committed and closed first. If shared, the
   * physical connection is left to its context while the global transaction is still live.
   * connection is cleared even when closing throws.
   */
  public void close() throws SQLException
  {
    if (JTAdebug)
    {
      debug("close(): begin---this = " + this);
      if (this.connection == null)
        debug("close(): begin");
      else
        debug("close(): begin---this.connection = " + this.connection.toString());
      debug("close(): begin---this.closed = " + m_closed);
    }

    // isClosed() may call intercept() and so bind a connection, or may mark this closed after
    // finding a dead physical connection.
    if (this.connection == null || isClosed())
    {
      if (JTAdebug)
        debug("close(): end---Already closed:: " + this);
      m_closed = true;
      return;
    }

    if (m_localTxActive && (m_currentTransaction == null) )
    {
      this.connection.commit();
    }

    m_localTxActive = false;
    m_closed = true;

    try
    {
      if (m_savedConnection != null)
      {
        closeSavedConnection();
      }
      
      if ( m_indbCoord )
      {
        closePhysicalConnection(this.connection, m_pooledConnectionUsage, m_xaConnection);
        m_indbCoord = false;
      }
      else if (m_connectionsShareable && isPhysicalConnectionUsedInCurrentGlobalTx())
      {
        disassociateSharedConnection();
      }
      else
      {
        // Close the physical connection if it is not being used anymore
        closePhysicalConnection(this.connection, m_pooledConnectionUsage, m_xaConnection);
      }
    }
    finally
    {
      this.connection = null;

      if (JTAdebug)
      {
        debug("close(): end---this.closed = " + m_closed);
        debug("close(): end---Closed:: " + this);
        debug("close(): end");
      }
    }
  }

  /**
   * Returns true only if the thread is still in the transaction this wrapper last saw and that
   * transaction can still commit. If the status cannot be read, it returns false, so close() then
   * closes the physical connection.
   */
  private boolean isPhysicalConnectionUsedInCurrentGlobalTx()
  {
    ThreadState state = ThreadState.getCurrentState();

    // Verify that our transaction matches our saved copy
    if (m_currentTransaction == null || m_currentTransaction != state.transaction)
      return false;

    // Also verify that the transaction is not finished or marked for rollback
    try
    {
      int txnStatus = state.transaction.getStatus();
      if ( (txnStatus == Status.STATUS_MARKED_ROLLBACK) ||
           (txnStatus == Status.STATUS_ROLLEDBACK)      ||
           (txnStatus == Status.STATUS_NO_TRANSACTION)  ||
           (txnStatus == Status.STATUS_COMMITTED) )
        return false;

      // Else the physical connection is still used by the current global transaction
      return true;
    }
    catch (SystemException se)
    {
      // Unable to determine status -- report and treat it as not in use.
      debug("SystemException occurred getting transaction status: " +
            se.getMessage());
    }
    return false;
  }

  public void endBlock(boolean succeed) throws SQLException
  {
  }

  /**
   * Besides reporting, this can reconnect through intercept() and marks the wrapper closed when
   * the underlying FilterConnection has no live physical connection. SQLExceptions are swallowed,
   * and the flag is returned as it stands at that point.
   */
  public boolean isClosed()
  {
    if (JTAdebug)
    {
      debug("isClosed(): begin");
      debug("isClosed(): begin---this = " + this);
      debug("isClosed(): begin---this.closed = " + m_closed);
      debug("isClosed(): begin---this.connection = " + this.connection);
    }

    try
    {
      if (m_closed)
        return true;

      if (this.connection == null)
        intercept();

      Connection pc = null;
      if (this.connection instanceof FilterConnection)
      {
        pc = ((FilterConnection)this.connection).getPhysicalConnection();

        if (JTAdebug)
          debug("isClosed(): end---PhysicalConnection = " + pc);

        if (pc == null || pc.isClosed())
        {
          if (JTAdebug)
            debug("isClosed(): end---pc = NULL OR PhysicalConnection was closed");

          m_closed = true;
          m_localTxActive = false;
        }
      }
    }
    catch (SQLException e)
    {
      if (JTAdebug)
        debug("isClosed(): SQLException--" + e.getMessage());
    }

    if (JTAdebug)
    {
      debug("isClosed(): end---this.closed = " + m_closed);
      debug("isClosed(): end");
    }

    return m_closed;
  }

  public void commit() throws SQLException
  {
    // intercept() runs first so m_currentTransaction reflects the thread's present transaction
    // before the check.
    intercept();

    // If this connection is used in a transaction, commit is not allowed on the
    // connection.
    if (m_currentTransaction != null)
      throw new SQLException("Calling commit() on a Connection is not allowed during a global transaction.");

    this.connection.commit();
    m_localTxActive = false;
  }

  public void rollback() throws SQLException
  {
    intercept();

    // If this connection is currently used in a transaction, rollback is not allowed
    // on the connection.
    if (m_currentTransaction != null)
      throw new SQLException("Calling rollback() on a Connection is not allowed during a global transaction.");

    this.connection.rollback();
    m_localTxActive = false;
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    intercept();

    // In case the calling code is trying to enable auto commit mode inside
    // a transaction, we need to prevent that from occurring.
    if (autoCommit == true && m_currentTransaction != null)
      throw new SQLException("Calling setAutoCommit(true) on a Connection is not allowed during a global transaction.");

    this.connection.setAutoCommit(autoCommit);
    // Turning auto-commit off starts a local transaction, which close() or a global boundary will
    // later commit.
    m_localTxActive = ( autoCommit == false );
    m_autoCommit = autoCommit;
  }

  public Savepoint setSavepoint() throws SQLException
  {
    intercept();

    // If this connection is used in a transaction, setting of save points is not allowed.
    if (m_currentTransaction != null)
      throw new SQLException("Calling setSavepoint on a Connection is not allowed during a global transaction.");

    return this.connection.setSavepoint();
  }

  public Savepoint setSavepoint(String name) throws SQLException
  {
    intercept();

    // If this connection is used in a transaction, setting of save points is not allowed.
    if (m_currentTransaction != null)
      throw new SQLException("Calling setSavepoint on a Connection is not allowed during a global transaction.");

    return this.connection.setSavepoint(name);
  }

  protected void debug(String msg)
  {
    System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-OrionCMTConnection." + msg);
  }

  /**
   * Leaves the shared physical connection open for the other wrappers in the context and restores
   * a connection saved before sharing; without one, this wrapper holds no connection and
   * intercept() will fetch one.
   */
  void disassociateSharedConnection()
  {
    // don't close physical connection as it's used by other shared connection
    if (m_sharedConnectionContext != null)
      m_sharedConnectionContext.removeSharedConnection(this);

    // replace shared physical with saved physical connection if there is one.
    if (m_savedConnection != null)
    {
      resetPhysicalConnection();
    }
    else
    {
      this.connection = null;
      m_pooledConnectionUsage = null;
      m_xaConnection = null;
    }

    m_sharedConnectionContext = null;
  }

  /**
   * The connection is closed first and the pool listener is told afterwards.
   * DriverManagerConnectionPoolConnection instances and a null usage produce no event; a null
   * connection is ignored.
   */
  protected static void closePhysicalConnection(Connection connection, PooledConnectionUsage pooledConnectionUsage, PooledConnection pooledConnection) throws SQLException
  {
    // Close the physical connection if there is one.
    if (connection != null)
    {
      connection.close();

      // Notify ConnectionManager that the connection is no longer in use.
      if ( ( ! ( connection instanceof DriverManagerConnectionPoolConnection) ) &&
            pooledConnectionUsage != null )
      {
        ConnectionEvent connectionEvent = new ConnectionEvent(pooledConnection);
        pooledConnectionUsage.connectionClosed(connectionEvent);
      }
    }
  }

  private void savePhysicalConnection()
  {
    m_savedPooledConnectionUsage = m_pooledConnectionUsage;
    m_savedXAConnection = m_xaConnection;
    m_savedConnection = this.connection;
  }

  /**
   * Restores the saved triple and reads auto-commit back from it, since the shared connection's
   * mode does not apply. If reading fails, m_autoCommit keeps its previous value.
   */
  private void resetPhysicalConnection()
  {
    m_pooledConnectionUsage = m_savedPooledConnectionUsage;
    m_xaConnection = m_savedXAConnection;
    this.connection = m_savedConnection;
    try
    {
      m_autoCommit = this.connection.getAutoCommit();
    }
    catch(SQLException se)
    {
      debug("SQLException calling getAutoCommit during resetPhysicalConnection: " + se.getMessage());
    }
    resetSavedConnection();
  }

  private void resetSavedConnection()
  {
    m_savedPooledConnectionUsage = null;
    m_savedXAConnection = null;
    m_savedConnection = null;
  }

  /**
   * Requires m_sharedConnectionContext to be set; it replaces the current fields without closing
   * or saving them.
   */
  private void sharePhysicalConnection()
  {
    m_pooledConnectionUsage = m_sharedConnectionContext.getPooledConnectionUsage();
    m_xaConnection = (XAConnection)(m_sharedConnectionContext.getPooledConnection());
    this.connection = m_sharedConnectionContext.getPhysicalConnection();
  }

  /**
   * Compares by identity, so the same transaction object is never treated as crossing a boundary,
   * and moving from a transaction to none also counts as crossing.
   */
  private boolean isGlobalTxBoundaryCrossed(ThreadState state)
  {
    // test to see if the global transaction changed!
    return ( m_currentTransaction != state.transaction );
  }

  private void enlist(ThreadState state) throws SQLException
  {
    if (JTAdebug)
      debug("enlist(state): begin");

    try
    {
      // this check is redundant because enlist is always called when global tx is non-null but
      // adding for clarity to make checking in close and intercept independent of enlist.
      if (state.transaction != null)
      {
        state.transaction.enlistResource(m_xaConnection.getXAResource(), null);
      }

    }
    catch(SystemException se)
    {
      throw new SQLException("SystemException: " + se.getMessage());
    }
    catch (RollbackException re)
    {
      throw new SQLException("RollbackException: " + re.getMessage());
    }
    finally
    {
      if (JTAdebug)
        debug("enlist(state): end");
    }
  }

  protected OrionCMTDataSource getDataSource()
  {
    return m_dataSource;
  }

  protected Throwable getStackTrace()
  {
    return m_stackTrace;
  }

  public String getUsername()
  {
    return m_username;
  }

  public String getPassword()
  {
    return m_password;
  }

  public boolean isLocalTxActive()
  {
    return m_localTxActive;
  }

  /**
   * The commit runs before the close so the saved connection's local work is not lost; the saved
   * fields are cleared even if either step throws.
   */
  void closeSavedConnection() throws SQLException
  {
    if (m_savedConnection != null)
    {
      try
      {
        // commit to free up any locks, etc.
        m_savedConnection.commit();
        // Close the physical connection if it is not being used anymore
        closePhysicalConnection(m_savedConnection, m_savedPooledConnectionUsage, m_savedXAConnection);
      }
      finally
      {
        resetSavedConnection();
      }
    }
  }

  public boolean isConnectionsSharable()
  {
    return m_connectionsShareable;
  }

  /**
   * Always rethrows the given exception. If the driver reports the error as fatal, the pool is
   * first told so that the pooled connection is retired; m_pooledConnectionUsage must not be null
   * in that case.
   */
  public void handleSQLException(SQLException sqlException) throws SQLException
  {
    // Examine the sqlException and see if it looks fatal.
    // If so, tell the connectionManager that there was a
    // problem and now it must retire this connection from
    // the connection manager cache and free up space.
    if (JTAdebug)
    {
      debug("SQLException encountered in OrionCMTConnection.handleSQLException.");
      debug("Error Code: " + sqlException.getErrorCode());
      debug("SQL State: " + sqlException.getSQLState());
      debug("Message: " + sqlException.getMessage());
    }

    if (m_dataSource.isOracleDriver())
    {
      // See if the current SQLException is one that is from oracle and really can't be recovered from
      if (DbUtil.oracleFatalError(sqlException, null))
      {
        m_pooledConnectionUsage.connectionErrorOccurred(new ConnectionEvent(m_xaConnection, sqlException));
      }
    }
    else if (m_dataSource.isFatalErrorCode(sqlException.getErrorCode()))
    {
      m_pooledConnectionUsage.connectionErrorOccurred(new ConnectionEvent(m_xaConnection, sqlException));
    }

    // do default handling and throw it again...
    throw sqlException;
  }
}
