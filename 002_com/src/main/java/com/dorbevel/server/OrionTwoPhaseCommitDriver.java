/*
 * Only the first connectionCount connections take part. The order is remote prepare, local
 * prepare, logging the decision, local commit, remote commit, then logging completion. A failure
 * before the decision is logged aborts the commit. Failures after it are recorded on the
 * transaction and end in HeuristicMixedException.
 */
package com.dorbevel.server;

import com.dorbevel.server.rmi.RMIConnection;

import java.io.IOException;
import java.util.Properties;

import javax.transaction.HeuristicMixedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The server's own two phase commit: prepares the remote servers and the local branches, logs
 * the decision, then commits them. A failed prepare rolls the remote servers back and throws
 * RollbackException; the transaction rolls back its local branches.
 */
public class OrionTwoPhaseCommitDriver implements TwoPhaseCommitProvider
{
  private final RMIConnection[] connections;
  private final int connectionCount;
  private ApplicationServerTransaction transaction;

  public OrionTwoPhaseCommitDriver(RMIConnection[] connections, int connectionCount, ThreadState threadState, ApplicationServerTransaction transaction)
  {
    this.connections = connections;
    this.connectionCount = connectionCount;
    this.transaction = transaction;
  }

  public void setProperties(Properties properties)
  {
  }

  public void setTransactionHandle(ApplicationServerTransaction transaction)
  {
    this.transaction = transaction;
  }

  public boolean commit(XAResource[] resources, Xid[] xids) throws RollbackException, HeuristicMixedException, SystemException
  {
    for (int i = 0; i < connectionCount; i++)
    {
      try
      {
        connections[i].transactionPrepare(transaction, true);
      }
      catch (Throwable t)
      {
        throw prepareFailed(t);
      }
    }
    // Branches that answer XA_RDONLY have nothing to commit and are left out of the commit phase.
    boolean[] readOnly = new boolean[resources.length];
    for (int i = 0; i < resources.length; i++)
    {
      try
      {
        readOnly[i] = resources[i].prepare(xids[i]) == XAResource.XA_RDONLY;
      }
      catch (XAException e)
      {
        throw prepareFailed(e);
      }
    }
    try
    {
      // The decision is logged before any commit, so the logged branches can still be committed
      // after a crash. A failed write is handled like a failed prepare.
      transaction.manager.logCommit(transaction, xids);
    }
    catch (IOException e)
    {
      throw prepareFailed(e);
    }
    // From here the outcome is decided: a branch that fails to commit does not stop the others. It
    // is recorded, and the result becomes HeuristicMixedException.
    boolean mixed = false;
    for (int i = 0; i < resources.length; i++)
    {
      if (readOnly[i]) continue;
      try
      {
        resources[i].commit(xids[i], false);
      }
      catch (XAException e)
      {
        transaction.addException(e);
        mixed = true;
      }
    }
    for (int i = 0; i < connectionCount; i++)
    {
      try
      {
        connections[i].transactionCommit(transaction, true);
      }
      catch (Throwable t)
      {
        transaction.addException(t);
        mixed = true;
      }
    }
    try
    {
      transaction.manager.logDone(transaction);
    }
    catch (IOException e)
    {
      // A failed completion record is only recorded and does not change the result.
      transaction.addException(e);
    }
    if (mixed) throw new HeuristicMixedException("Not all branches of " + transaction + " could be committed");
    return true;
  }

  /**
   * Records the cause and asks every counted remote server to roll back, including ones not yet
   * prepared. Rollback failures are recorded and do not stop the loop. The exception is returned
   * for the caller to throw.
   */
  private RollbackException prepareFailed(Throwable t)
  {
    transaction.addException(t);
    for (int i = 0; i < connectionCount; i++)
    {
      try
      {
        connections[i].transactionRollback(transaction, true);
      }
      catch (Throwable e)
      {
        transaction.addException(e);
      }
    }
    return new RollbackException("Prepare failed: " + t);
  }
}
