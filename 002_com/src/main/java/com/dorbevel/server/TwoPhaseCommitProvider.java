package com.dorbevel.server;

import java.util.Properties;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Runs the two phase commit of a transaction's branches; returns false when the commit failed.
 */
public interface TwoPhaseCommitProvider
{
  void setProperties(Properties properties);

  /**
   * Set before commit to the transaction whose branches are committed.
   */
  void setTransactionHandle(ApplicationServerTransaction transaction);

  /**
   * resources[i] and xids[i] belong to the same branch; both arrays have the same length.
   */
  boolean commit(XAResource[] resources, Xid[] xids)
    throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException;
}
