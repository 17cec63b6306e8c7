package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.DeadlockException;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.util.Link;
import com.oracle.iiop.server.POAProtocolMgr;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.rmi.CORBA.Stub;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;

import oracle.dms.instrument.NounIntf;

/**
 * Base for server-side EJB objects. It serializes calls so that only one ThreadState
 * (currentCaller) works on the object at a time. Other callers queue in a singly linked list
 * through ThreadState.waitingState, starting at waitingState.
 */
public abstract class AbstractEJBObject extends Link implements EJBObjectKey
{
	/**
	 *Current ThreadState of the object
	 */
	protected ThreadState currentCaller;

	/**
	 *The first ThreadState in the queue of states waiting for resources of our
	 *object.
	 */
	protected ThreadState waitingState;

	/**
	 *The transaction the object is enrolled in
	 */
	public transient ApplicationServerTransaction transaction;

	protected byte[] ejbKey;

	public static final int BEANTYPE_UNKNOWN = 0;
	public static final int BEANTYPE_ENTITY = 1;
	public static final int BEANTYPE_SESSION = 2;
	public static final int BEANTYPE_MESSAGEDRIVEN = 3;
	public static final int BEANTYPE_BMP_READ_ONLY = 4;

	public int beanType = BEANTYPE_UNKNOWN;
	private int _hashCode = 0;
	public String classNmX = null;
	public boolean isRemote = true;

	/**
	 * The logical name of the bean
	 */
	protected String beanName = "Internal Error, not overwritten yet";

	/**
	 * The EJBHome of the bean.
	 */
	private AbstractEJBHome myHome;

	public AbstractEJBHome getMyHome()
	{
		return myHome;
	}

	public void setMyHome (AbstractEJBHome _myHome)
	{
		this.myHome = _myHome;
	}

	public boolean skipEndTxn = false;

	/**
	 * Computes hashCode() lazily and caches it; because 0 marks "not computed", a real hash of 0
	 * is recomputed on every call.
	 */
	public int getHashCode()
	{
		if (_hashCode == 0) _hashCode= hashCode();
		return _hashCode;
	}


	private boolean cachingOff = false;

	public void setCachingOff ()
	{
		cachingOff = true;
	}

	public void setCachingOn ()
	{
		cachingOff = false;
	}

	public boolean isCachingOff ()
	{
		return cachingOff;
	}

	/**
	 *Is the object currently in an call to a bean method?
	 *
	 *@return    true if object currently executes a call, false otherwise.
	 */
	public synchronized boolean isInCall()
	{
		// An object enrolled in a transaction counts as busy even between calls, since endCall
		// keeps it held until the transaction ends.
		return currentCaller != null || transaction != null;
	}

	/**
	 *Entrance method for starting a call. Every interface method (EJBObject,
	 *EJBHome) must call this method first if it wants protection against
	 *concurrent access of multiple threads/transactions for non reentrant
	 *interfaces.<br>
	 *It keeps a queue of threadstates waiting for resolution of concurrent
	 *access, and waits until a reentrant interface method can proceed. If this
	 *is the case, this particular state will be notified of that fact, and can
	 *proceed with it's waiting method etc.
	 *
	 *@exception  RemoteException
	 *@return     A boolean value indicating whether an interface method was
	 *      entered while already another call was in process within this
	 *      thread/transaction.
	 *@see        com.dorbevel.server.ThreadState
	 */

	final public boolean startCallLocal (ThreadState me, long maxWaitTime, boolean noReentryCheck)
	{
		// Only the message of the RemoteException is carried over into the EJBException; the cause
		// is not attached.
		try {
			return startCall (me, maxWaitTime, noReentryCheck);
		} catch (RemoteException e) {
			throw new EJBException(e.getMessage());
		}
	}

	final public void endCallLocal (boolean endOuter)
	{
		try {
			endCall (endOuter);
		} catch (RemoteException e) {
			throw new EJBException(e.getMessage());
		}
	}

	/**
	 * Returns true when me already is the current caller, i.e. a re-entrant call. Otherwise it
	 * blocks while another caller holds the object or it belongs to another transaction. On normal
	 * return currentCaller is me and startCallInit has run.
	 */
	final public boolean startCall (ThreadState me, long maxWaitTime, boolean noReentryCheck) throws RemoteException
	{
		// do a preset check for a reentrant call of non-reentrant context
		// we want to provide fast access if we detect that this is a case
		// we don't want to do a threading guard
		//
		boolean recursive = this.currentCaller == me;
		// A re-entrant call passes only if isRecursive allows it or the caller asks to skip the
		// check.
		if (recursive && !this.isRecursive() && !noReentryCheck)
			throw new OrionRemoteException("Recursive call to non-reentrant bean");

		// Stateful session beans reject a second thread outright instead of queuing it.
		if (this.currentCaller != null && this.currentCaller != me && 
			this instanceof StatefulSessionEJBObject)
		{
			throw new OrionRemoteException("Second thread call to stateful session bean");
		}

		//Someone else does work on current object, or we're already in a transaction
		//where someone works on this object too, so let's go to sleep:
		boolean needToWait = false;
		ThreadState waitFor = null;
		RemoteException re = null;

		synchronized (this)
		{
			// Waiting is needed if another caller holds the object, or it is enrolled in a
			// transaction other than the caller's.
			if ((this.currentCaller != null && this.currentCaller != me) ||
					(this.transaction != null && this.transaction != me.transaction))
			{
				needToWait = true;
				// With no current caller, the state to wait for is the thread state of the
				// transaction that holds the object.
				if (this.currentCaller != null) waitFor = this.currentCaller;
				else waitFor = this.transaction.getThreadState();

				//threads can only wait for one resource at a time, remember who we're waiting for:
				me.waitingForState = waitFor;
				me.waitingForResource = this;

				//make sure we don't have a loop here:
				java.util.List seen = new java.util.ArrayList();
				// Follows the waitingForState chain; reaching me means a cycle through us. The
				// seen list ends the walk on a cycle that does not include me.
				while ((waitFor = waitFor.waitingForState) != null && !seen.contains(waitFor))
				{
					seen.add(waitFor);
					if (waitFor == me)
					{
						//We're in a deadlock. Let waitFor drain and be killed:

						String msg = me.getChainMessage();
						// Breaks the cycle by interrupting the state we wait for; its wait sees
						// interruptMessage set and fails with a DeadlockException. We throw before
						// being queued, so there is nothing to dequeue.
						me.waitingForState.interruptMessage = msg;
						me.waitingForState.thread.interrupt();

						//give up that we waited:
						me.waitingForState = null;
						me.waitingForResource = null;

						re = new DeadlockException ("Deadlock detected: "+msg);

						if (me.transaction != null)
							try { me.transaction.setRollbackOnly("Deadlock detected: " + msg, re); } catch (SystemException sysex) {}

						throw re;
					}
				}

				//place me at the end of the waiting queue:
				if (this.waitingState == null)
					this.waitingState = me;
				else
				{
					// Appends at the tail so waiters are served first come, first served;
					// notifyNextCaller hands over to the head.
					ThreadState head = this.waitingState;
					while (head.waitingState != null) head = head.waitingState;
					head.waitingState = me;
				}
			}
			else this.currentCaller = me;
		}

		if (needToWait)
		{
			//This is very important here that the following "Throwable" is kept, otherwise the synchronisation monitor of the object is redone, which would be bad.
			try
			{
				boolean wait = true;
				// maxWaitTime of 0 means wait(0), which waits without limit, so no start time is
				// needed.
				long milis0 = maxWaitTime > 0 ? System.currentTimeMillis() : 0;
				synchronized (me)
				{
					while (wait)
					{
						// notifyNextCaller sets notified under me's monitor. Checking it before
						// waiting catches a hand-over that happened between leaving this object's
						// lock and locking me.
						if (me.notified) break;

						try
						{
							me.wait(maxWaitTime);

							// Wake-ups without a hand-over loop again. The timeout fires only once
							// maxWaitTime has passed since milis0, even though each wait restarts
							// the full interval.
							if (!me.notified || this.currentCaller != me)
							{
								//only time out if timeout is set and the other thread didn't make it yet to let me proceed:
								if (maxWaitTime > 0 && milis0 + maxWaitTime < System.currentTimeMillis())
								{
									//TODO: We should set the other Thread's TX here into RollbackOnly mode,
									//because A) we do not know if they're at risk now that something bad happens
									//B) if we fail at the end, the user never gets his exception.
									if (waitFor == null) waitFor = this.currentCaller;

									if (waitFor != null)
									{
										if (waitFor.transaction == null)
											re = new DeadlockException ("Deadlock detected, timing out call after "+(maxWaitTime/1000)+" seconds wait for thread "+waitFor.thread);
										else
											re = new DeadlockException ("Deadlock detected, timing out call after "+(maxWaitTime/1000)+" seconds wait for transaction "+waitFor.transaction);
									}
									else
										re = new DeadlockException ("Deadlock detected, timing out call after "+(maxWaitTime/1000)+" seconds wait");

									wait = false;
								}
							}
						}
						catch (InterruptedException e)
						{
							// An interrupt without interruptMessage is ignored and waiting
							// continues.
							String msg = me.interruptMessage;
							me.interruptMessage = null;

							//Someone detected a deadlock, and wants us to die:
							if (msg != null)
							{
								re = new DeadlockException (msg);
								if (me.transaction != null)
									me.transaction.setRollbackOnly(msg, re);
								wait = false;
							}
						}
					}
				}
			}
			catch (Throwable t)
			{
				re = new OrionRemoteException("Internal error", t);
			}
			finally
			{
				synchronized (this)
				{
					// Leaving the loop without an error requires having been notified. The flag is
					// reset here for the next wait.
					if (!me.notified && re == null)
						throw new InternalError("Werent notified");
					me.notified = false;

					// notifyNextCaller does not unlink the state it wakes; the woken state always
					// removes itself here, whether it proceeds or fails.
					this.removeWaiting(me);

					// If ownership was handed over, the call proceeds even if a timeout or
					// interrupt error was raised at the same moment.
					if (this.currentCaller != me)
					{
						if (re != null)
						{
							if (me.transaction != null)
								try { me.transaction.setRollbackOnly(re.getMessage(), re); } catch (SystemException sysex) {}
							me.waitingForResource = null;
							me.waitingForState = null;
							throw re;
						}

						throw new InternalError ("Error in startCall: concurrency integrity breached (state was " + this.currentCaller + ", not " + me + ")");
					}
				}
			}

			//We don't wait anymore:
			me.waitingForResource = null;
			me.waitingForState = null;
		}

		if (this.currentCaller != me)
			throw new InternalError("Current caller wasnt state (" + me + " vs " + this.currentCaller + ") for " + this);

		startCallInit();

		return recursive;
	}

	/**
	 * Unlinks me wherever it sits in the queue; does nothing if me is absent. me.waitingState is
	 * always cleared.
	 */
	protected synchronized void removeWaiting (ThreadState me)
	{
		//I'm number one:
		if (this.waitingState == me)
			this.waitingState = me.waitingState;
		else
		{
			//Search if I'm in the queue and kick me out:
			ThreadState current = this.waitingState;
			while (current != null)
			{
				if (current.waitingState == me)
				{
					//just kick me out:
					current.waitingState = me.waitingState;
					break;
				}
				current = current.waitingState;
			}
		}
		//kick this guy if he wasn't already in:
		me.waitingState = null;
	}

	public abstract AbstractEJBHome getEJBHome_X();

	/**
	 *Notifies the object that a user call has gone through and starts the object
	 *specific init procedure for another call. This essentially notifies whoever
	 *waits for executing interface methods on this object.<br>
	 *If the object is currently in a transaction, only set the current caller to
	 *null, but don't notify the next one in the queue, since this object is
	 *blocked until the transaction is done.
	 *
	 *@exception  RemoteException
	 */
	public final synchronized void endCall(boolean returnValue) throws RemoteException
	{
		endCall(returnValue, true);
	}

	public final synchronized void endCall(boolean returnValue, boolean replicating) throws RemoteException
	{
		// Only a remote stateful session object with replicating set, whose home has a cluster
		// service and replicationType 3, and which is neither invalidated nor passivated, is
		// handed to the cluster service. A ClassCastException skips this step.
		if (replicating && this instanceof RemoteStatefulSessionEJBObject)
		{
			try {
				StatefulSessionEJBObject sfsbObj = (RemoteStatefulSessionEJBObject)(this);
				StatefulSessionEJBHome sfsbH = (RemoteStatefulSessionEJBHome)(sfsbObj.getMyHome());
				if (replicating && sfsbH.container.clusterService != null && sfsbH.replicationType == 3)
				{
					if (!sfsbObj.__isInvalidated() && !sfsbObj.isPassivated())
						sfsbH.container.clusterService.MigrateSFSBAtEndCall (sfsbObj);
				}
			}
			catch (ClassCastException cce) {}
		}

		// A true value returns at once, leaving currentCaller and the queue untouched.
		if (returnValue || returnValue)
			return;

		// Inside a transaction only the caller is cleared; waiters stay queued, and startCall
		// keeps other transactions out while transaction is set.
		if (this.transaction == null)
			this.notifyNextCaller();
		else
			this.currentCaller = null;

	}

	/**
	 * The caller must hold this object's lock. currentCaller is set to the head before it is
	 * woken, so no other thread can take the object in between.
	 */
	protected final void notifyNextCaller ()
	{
		if (this.waitingState == null)
		{
			this.currentCaller = null;
			return;
		}

		synchronized (this.waitingState)
		{
			this.waitingState.waitingForState = null;
			this.waitingState.waitingForResource = null;
			this.currentCaller = this.waitingState;
			this.waitingState.notified = true;
			this.waitingState.notify();
		}
	}

	/**
	 * Marks transaction rollback and logs error, if there is one.
	 */
	public void setRollbackOnly(javax.transaction.Transaction tx, String errMsg, Throwable t)
	{
		// A null tx is ignored. A SystemException is logged, not thrown.
		try	{
			if (tx != null)	{
			if (tx instanceof ApplicationServerTransaction)
			((ApplicationServerTransaction)tx).setRollbackOnly(errMsg, t);
			else
			tx.setRollbackOnly();
		}
		} catch (javax.transaction.SystemException sysex) {
			log("Error marking transaction for rollback", sysex);
		}
	}

	//Separate methods for entity and session objects during call init:
	protected abstract void startCallInit();

	/** Check if, under the current call context, we would be allowed to be reentrant */
	protected abstract boolean isRecursive();

	public abstract void endTransaction(ThreadState currentState, boolean rollback) throws XAException, RemoteException;

	public abstract void log(java.lang.String message, java.lang.Throwable t);

	public NounIntf getBeanTypeNoun(String ejb_name)
	{
		try
		{
			// Any failure, including a missing home, yields null.
			return getEJBHome_X().getBeanTypeNoun(ejb_name);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	protected void registerWithPOA () {
		
		// If the container was not generated for IIOP,
		// or if this isn't an instanceof javax.ejb.EJBObject, avoid instantiating the magic classes

		if (Compilation.iiopGen == false || !(this instanceof javax.ejb.EJBObject)) return;

		try {
			getProtocolMgr().activateObject((java.rmi.Remote)this, ejbKey);
		} catch (ClassCastException ie) {
			// just in case that the container is remote and we have not cast
		} catch (Exception e) {
			System.out.println ("Error exporting object " + this + "to POA: " + e.getMessage());
		}

	}

	public java.lang.Object getPrimaryKey_X() throws RemoteException
	{
		// Subclasses with a primary key must override this; the base always throws.
		throw new RemoteException("need to be overwritten");
	}

	public boolean isIdentical_Y(AbstractEJBObject upstream) {
		// The base treats no object as identical, not even this one.
		return false;
	}

	protected void deactivateObject () {
		if (Compilation.iiopGen) {
			// Uses ejbKey, the same key that registerWithPOA activated with.
			this.getProtocolMgr().deactivateObject ((javax.ejb.EJBObject)this, ejbKey);
		}
	}

	public synchronized javax.ejb.Handle getIIOPHandle() {
		return new com.oracle.ejb.portable.HandleImpl((javax.ejb.EJBObject)this);
	}

	POAProtocolMgr getProtocolMgr () {
		return POAProtocolMgr.getManager(this);
	}

	public byte[] getEjbObjectKey () {
		return ejbKey;
	}

	public com.dorbevel.server.ApplicationServer getServer ()
	{
		return null;
	}

	public void doMagic () {
		try {
			getProtocolMgr().doMagic ((java.rmi.Remote)this, this.ejbKey);
		} catch (Exception e) {
			System.out.println ("caught exception doing magic : " + e.getMessage());
		}
	}

	public void undoMagic () {
		try {
			getProtocolMgr().undoMagic ((java.rmi.Remote)this, this.ejbKey);
		} catch (Exception e) {
			System.out.println ("caught exception doing magic : " + e.getMessage());
		}
	}

	public Stub getStub() {
		return _stub;
	}

	public void setStub(Stub stub) {
		_stub = stub;
	}

	boolean newMode = true;
	Stub _stub = null;

	public void debug(String str) {};

	public String getAppName() {
		return this.getEJBHome_X().getAppName();
	}
	public String getEjbJarName() {
		return this.getEJBHome_X().getEjbJarName();
	}
	public String getBeanName() {
		return this.getEJBHome_X().getBeanName();
	}

}
