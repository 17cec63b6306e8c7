package com.dorbevel.server;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * One branch of a transaction: an XA resource, its Xid and the state of its association.
 */
public class TransactionEnlistment
{
  /**
   * ACTIVE is 0, the default of state, so a new enlistment counts as active once the constructor's
   * start succeeds.
   */
  private static final int ACTIVE = 0, SUSPENDED = 1, ENDED = 2;

  private XAResource resource;
  private final ApplicationServerTransactionID xid;
  private int state;

  public TransactionEnlistment(ApplicationServerTransaction transaction, XAResource resource, XAResourceIdentifier identifier)
    throws XAException
  {
    this.resource = resource;
    // Each enlistment takes its own Xid from the transaction. The identifier lets recovery find
    // the resource again.
    this.xid = (ApplicationServerTransactionID) transaction.getNextXid();
    xid.identifier = identifier;
    // start comes last, so the fields are already set; if it throws, no enlistment is created.
    resource.start(xid, XAResource.TMNOFLAGS);
  }

  public XAResource getXAResource()
  {
    return resource;
  }

  public void setXAResource(XAResource resource)
  {
    this.resource = resource;
  }

  public Xid getXid()
  {
    return xid;
  }

  /** Associates another resource of the same resource manager with this branch. */
  public void join(XAResource other) throws XAException
  {
    other.start(xid, XAResource.TMJOIN);
    state = ACTIVE;
  }

  /** Associates the resource with the branch again after a suspend or end. */
  public void join() throws XAException
  {
    // Resumes after a suspend and joins after an end. An already active branch only stays ACTIVE.
    if (state == SUSPENDED) resource.start(xid, XAResource.TMRESUME);
    else if (state == ENDED) resource.start(xid, XAResource.TMJOIN);
    state = ACTIVE;
  }

  public void resume() throws XAException
  {
    // Only a suspended branch is resumed; an ended one stays ended.
    if (state == SUSPENDED)
    {
      resource.start(xid, XAResource.TMRESUME);
      state = ACTIVE;
    }
  }

  public void leave(int flags) throws XAException
  {
    leave(resource, flags);
  }

  public void leave(XAResource other, int flags) throws XAException
  {
    // Ending an association that is not active is skipped instead of calling end twice.
    if (state != ACTIVE) return;
    other.end(xid, flags);
    // Any flag but TMSUSPEND, such as TMSUCCESS or TMFAIL, ends the association.
    state = flags == XAResource.TMSUSPEND ? SUSPENDED : ENDED;
  }

  public void end(boolean success) throws XAException
  {
    // The state is set before the call, so a failing end is not retried.
    if (state == ENDED) return;
    state = ENDED;
    resource.end(xid, success ? XAResource.TMSUCCESS : XAResource.TMFAIL);
  }

  public void commit(boolean onePhase) throws XAException
  {
    resource.commit(xid, onePhase);
  }

  public void rollback() throws XAException
  {
    resource.rollback(xid);
  }

  /** Drops a heuristic outcome the resource may remember, then rolls the branch back. */
  public void forgetAndRollback() throws XAException
  {
    try
    {
      // forget errors are ignored; there may be no heuristic outcome to drop.
      resource.forget(xid);
    }
    catch (XAException e)
    {
    }
    try
    {
      resource.rollback(xid);
    }
    catch (XAException e)
    {
      // XAER_NOTA means the resource no longer knows the branch, which counts as rolled back.
      if (e.errorCode != XAException.XAER_NOTA) throw e;
    }
  }
}
