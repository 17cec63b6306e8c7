/*
 * Creates transactions with ids from one counter and files each in one of sixteen maps chosen by
 * id, where timeout scans and lookups by global id find them until removeTransaction drops them.
 * The thread binding lives in the current ThreadState, so begin, commit, rollback, suspend and
 * resume act only on the calling thread's transaction. Commit and done records are appended to the
 * file at transactionLogOutPath and forced to disk before the call returns. Committed and
 * rolled-back counts are static, shared by every instance, and reported through metric states
 * created on first use.
 */
package com.dorbevel.server;

import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.rmi.RMIUserTransaction;
import com.dorbevel.util.Logger;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.StateIntf;

/**
 * The server's JTA transaction manager: binds ApplicationServerTransactions to threads, keeps the
 * running ones for lookup and timeout, and writes two phase commit decisions to the transaction
 * log so that TransactionRecovery can complete them after a crash.
 */
public class ApplicationServerTransactionManager implements TransactionManager, RMIUserTransaction
{
  /**
   * Read once, from the transaction.debug system property, when the class loads.
   */
  public static boolean DEBUG = Boolean.getBoolean("transaction.debug");
  /**
   * Record type, written as the first byte of every log record.
   */
  static final int LOG_COMMIT = 1, LOG_DONE = 2;
  /**
   * Transactions are spread over this many maps, so removal and each copy in getTransactions lock
   * one map at a time.
   */
  private static final int QUEUES = 16;

  private static NounIntf dmsNoun;
  private static StateIntf committedState, abortedState;
  /**
   * Changed only inside the synchronized incr methods, which hold the class lock.
   */
  private static int committed, aborted;

  public ApplicationServer server;
  public Logger logger;
  public TransactionManagerConnector externalConnector;
  public byte[] serverIDBytes = new byte[8];
  public OutputStream transactionLogOut;
  /**
   * Null turns off both log methods.
   */
  public String transactionLogOutPath;

  private final Map[] queues = new Map[QUEUES];
  private long nextID;
  private String commitClass;
  private Properties commitProperties;

  public ApplicationServerTransactionManager(ApplicationServer server)
  {
    this.server = server;
    for (int i = 0; i < QUEUES; i++) queues[i] = new HashMap();
  }

  public static synchronized NounIntf getDmsNoun()
  {
    if (dmsNoun == null)
    {
      dmsNoun = ApplicationServer.nounFactory().create("/oc4j/transactions");
      committedState = ApplicationServer.stateFactory().create(dmsNoun, "committed", "", "committed transactions", "0");
      abortedState = ApplicationServer.stateFactory().create(dmsNoun, "aborted", "", "rolled back transactions", "0");
    }
    return dmsNoun;
  }

  public static synchronized void incrCommitted()
  {
    getDmsNoun();
    committedState.update(String.valueOf(++committed));
  }

  public static synchronized void incrAborted()
  {
    getDmsNoun();
    abortedState.update(String.valueOf(++aborted));
  }

  /** Takes the commit-coordinator of the global application for Oracle-only two phase commits. */
  public void setCommitCoOrdinator() throws InstantiationException
  {
    ApplicationConfig config = server.getConfig().getDefaultApplicationConfig();
    if (config instanceof EnterpriseArchive)
    {
      commitClass = ((EnterpriseArchive) config).getCommitClass();
      commitProperties = ((EnterpriseArchive) config).getProperties();
    }
  }

  public String get2pc_className()
  {
    return commitClass;
  }

  public Properties get2pc_properties()
  {
    return commitProperties;
  }

  private ApplicationServerTransaction create(ThreadState ts, long serverID, byte[] idBytes, long timeout)
  {
    synchronized (queues)
    {
      // The counter and the queue choice happen under the lock on the queue array, so ids are
      // unique; id 17 goes to queue 1. The lock order is the array first, then one queue.
      long id = ++nextID;
      int queue = (int) (id % QUEUES);
      ApplicationServerTransaction tx = new ApplicationServerTransaction(id, this, queue, timeout, ts, serverID, idBytes);
      synchronized (queues[queue])
      {
        queues[queue].put(new Long(id), tx);
      }
      return tx;
    }
  }

  public void removeTransaction(int queue, long id)
  {
    // A negative queue means the transaction was never filed, so there is nothing to remove.
    if (queue < 0) return;
    synchronized (queues[queue])
    {
      queues[queue].remove(new Long(id));
    }
  }

  private List getTransactions()
  {
    // Each map is copied under its own lock in turn, so the result is not one atomic view across
    // all maps.
    List list = new ArrayList();
    for (int i = 0; i < QUEUES; i++)
      synchronized (queues[i])
      {
        list.addAll(queues[i].values());
      }
    return list;
  }

  /**
   * The transaction with the given creator server and global id; a new one is created for it
   * when asked and none is running here yet.
   */
  public ApplicationServerTransaction getTransaction(long serverID, byte[] idBytes, boolean create)
    throws NotSupportedException, SystemException
  {
    // The search and the create both run under the queue array lock, so two threads asking for the
    // same new global id cannot both create it; create takes that lock again, which is allowed
    // because it is reentrant.
    synchronized (queues)
    {
      for (Iterator i = getTransactions().iterator(); i.hasNext();)
      {
        ApplicationServerTransaction tx = (ApplicationServerTransaction) i.next();
        if (tx.equals(serverID, idBytes)) return tx;
      }
      return create ? create(ThreadState.getCurrentState(), serverID, idBytes, server.transactionTimeout) : null;
    }
  }

  /**
   * Rolls back the transactions that ran past their timeout, or all of them when onlyExpired is
   * false (server shutdown).
   */
  public void timeoutTransactions(boolean onlyExpired)
  {
    // Failures are logged rather than thrown, so the remaining transactions are still handled.
    long now = System.currentTimeMillis();
    for (Iterator i = getTransactions().iterator(); i.hasNext();)
    {
      ApplicationServerTransaction tx = (ApplicationServerTransaction) i.next();
      // A timeout of 0 or less never expires; e.g. start 1000 with timeout 30000 survives until
      // now reaches 31000.
      if (onlyExpired && (tx.timeout <= 0 || now < tx.start + tx.timeout)) continue;
      // Only active or rollback-marked transactions are rolled back, and any other status is left
      // to finish.
      if (tx.status != Status.STATUS_ACTIVE && tx.status != Status.STATUS_MARKED_ROLLBACK) continue;
      try
      {
        tx.rollback(false, onlyExpired ? "Transaction timed out after " + tx.timeout + " ms" : "Server shutdown");
      }
      catch (Exception e)
      {
        server.log("Error rolling back " + tx, e);
      }
    }
  }

  public ApplicationServerTransaction getTransaction()
  {
    return ThreadState.getCurrentState().transaction;
  }

  private ApplicationServerTransaction current()
  {
    ApplicationServerTransaction tx = getTransaction();
    // Used by commit, rollback and setRollbackOnly, which therefore throw IllegalStateException on
    // a thread without a transaction.
    if (tx == null) throw new IllegalStateException("No transaction associated with the current thread");
    return tx;
  }

  public void begin() throws NotSupportedException, SystemException
  {
    ThreadState ts = ThreadState.getCurrentState();
    if (ts.transaction != null) throw new NotSupportedException("Nested transactions are not supported");
    // The thread's timeout is in seconds and becomes milliseconds, e.g. 30 gives 30000; 0 or less
    // falls back to the server default.
    long timeout = ts.transactionTimeout > 0 ? ts.transactionTimeout * 1000L : server.transactionTimeout;
    // The server's cluster id is passed as the creator server id, with no id bytes.
    ts.transaction = create(ts, server.clusterID, null, timeout);
  }

  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    ApplicationServerTransaction tx = current();
    try
    {
      tx.commit();
    }
    finally
    {
      // Cleared even when commit throws, so the thread can begin a new transaction afterwards.
      ThreadState.getCurrentState().transaction = null;
    }
  }

  public void rollback() throws SystemException
  {
    ApplicationServerTransaction tx = current();
    try
    {
      tx.rollback();
    }
    finally
    {
      ThreadState.getCurrentState().transaction = null;
    }
  }

  public void setRollbackOnly() throws SystemException
  {
    current().setRollbackOnly();
  }

  public int getStatus() throws SystemException
  {
    ApplicationServerTransaction tx = getTransaction();
    return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
  }

  public void setTransactionTimeout(int seconds) throws SystemException
  {
    // Affects only transactions this thread begins later, and 0 restores the server default.
    ThreadState.getCurrentState().transactionTimeout = seconds;
  }

  public Transaction suspend() throws SystemException
  {
    ApplicationServerTransaction tx = getTransaction();
    if (tx == null) return null;
    tx.suspend();
    // The thread is detached only after tx.suspend returns, and a null result means there was
    // nothing to suspend.
    ThreadState.getCurrentState().transaction = null;
    return tx;
  }

  public void resume(Transaction transaction) throws InvalidTransactionException, IllegalStateException, SystemException
  {
    if (!(transaction instanceof ApplicationServerTransaction)) throw new InvalidTransactionException("Not a transaction of this server: " + transaction);
    ThreadState ts = ThreadState.getCurrentState();
    if (ts.transaction != null) throw new IllegalStateException("The thread already has a transaction");
    ((ApplicationServerTransaction) transaction).resume();
    // Bound only after resume succeeds, so a failing resume leaves the thread without a
    // transaction.
    ts.transaction = (ApplicationServerTransaction) transaction;
  }

  /** Logs the decision to commit the prepared branches. */
  void logCommit(ApplicationServerTransaction tx, Xid[] xids) throws IOException
  {
    // After the type byte and the global id, a record holds the branch count and then, for each
    // branch, its format id, branch qualifier, application name and location, with each string
    // empty when unknown. The lock on this keeps the records of concurrent commits from
    // interleaving.
    if (transactionLogOutPath == null) return;
    synchronized (this)
    {
      DataOutputStream out = openLog(LOG_COMMIT, tx);
      try
      {
        out.writeInt(xids.length);
        for (int i = 0; i < xids.length; i++)
        {
          out.writeInt(xids[i].getFormatId());
          writeBytes(out, xids[i].getBranchQualifier());
          XAResourceIdentifier id = xids[i] instanceof ApplicationServerTransactionID ? ((ApplicationServerTransactionID) xids[i]).identifier : null;
          out.writeUTF(id == null || id.getApplication() == null ? "" : id.getApplication());
          out.writeUTF(id == null ? "" : id.getLocation());
        }
      }
      finally
      {
        closeLog(out);
      }
    }
  }

  /** Logs that all branches of a logged commit are done. */
  void logDone(ApplicationServerTransaction tx) throws IOException
  {
    if (transactionLogOutPath == null) return;
    synchronized (this)
    {
      // A done record is just the type byte and the global id.
      closeLog(openLog(LOG_DONE, tx));
    }
  }

  private DataOutputStream openLog(int type, ApplicationServerTransaction tx) throws IOException
  {
    // Opened in append mode for every record, so earlier records stay and no stream is held
    // between calls.
    FileOutputStream file = new FileOutputStream(transactionLogOutPath, true);
    transactionLogOut = file;
    DataOutputStream out = new DataOutputStream(file);
    out.write(type);
    writeBytes(out, tx.getGlobalID());
    return out;
  }

  private void closeLog(DataOutputStream out) throws IOException
  {
    try
    {
      // The record is flushed and synced to disk before the method returns, and close runs even if
      // the sync fails.
      out.flush();
      ((FileOutputStream) transactionLogOut).getFD().sync();
    }
    finally
    {
      out.close();
    }
  }

  static void writeBytes(DataOutputStream out, byte[] b) throws IOException
  {
    // The length goes as two bytes, then the bytes follow; an empty array writes only the length
    // 0.
    out.writeShort(b.length);
    out.write(b);
  }
}
