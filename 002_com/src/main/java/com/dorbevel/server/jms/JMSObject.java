/*
 * Base for JMS objects arranged in a parent chain, giving each a stats path and per-thread lock
 * counts that every ancestor also records. lock registers the calling thread here and,
 * recursively, on each ancestor, so work on a child also holds the parent; unlock undoes that
 * chain and wakes waiters. closeWait and stopWait block until those counts drain, and close then
 * closes weakly held children once and runs localClose. Started state lives only on the root, and
 * every successful lock must be paired with one unlock on the same thread.
 */
package com.dorbevel.server.jms;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.jms.JMSException;

public class JMSObject {

	/**
	 * The stats name is the chain of ids under /JMS, so a child of a root gets
	 * /JMS/<rootId>/<childId>.
	 */
	protected JMSObject(String pfx, JMSObject parent) {
		m_id = JMSUtils.newID(pfx);
		m_parent = parent;
		m_dmsName = m_parent == null
			? "/JMS/" + m_id
			: m_parent.m_dmsName + "/" + m_id;
		JMSStats.noun(m_dmsName, "JMS" + pfx + "Stats");
		state("startTime", "" + System.currentTimeMillis());
	}

	/**
	 * Close failures are dropped so finalization always reaches super.finalize.
	 */
	protected void finalize() throws Throwable {
		try {
			close();
		} catch(Throwable ex) {
			JMSUtils.reallyDoNothing(ex);
		}
		super.finalize();
	}

	final String getID() {
		return m_id;
	}

	protected final void state(String state, String val) {
		JMSStats.state(m_dmsName, state, val);
	}

	protected final void state(String state, int val) {
		JMSStats.state(m_dmsName, state, val);
	}

	/**
	 * Only a thread now holding this object's lock may attach, and only while it is open;
	 * otherwise error 2200. m_sync is taken before m_children.
	 */
	final void attach(JMSObject child) {
		synchronized(m_sync) {
			Thread t = Thread.currentThread();
			if(!m_isOpen.test() || !m_users.containsKey(t))
				throw new RuntimeException(ErrorCodes.getMessage(2200,
					this, t));
			synchronized(m_children) {
				// Weak references let an unreferenced child be collected; closeAll skips null
				// entries.
				m_children.add(new WeakReference(child));
			}
		}
	}

	final int children() {
		int ret = 0;
		synchronized(m_children) {
			JMSUtils.sync(m_children);
			ret = m_children.size();
		}
		return ret;
	}

	/**
	 * Returns the first child the set's iterator yields, or null when the set is empty.
	 */
	final JMSObject anyChild() {
		JMSObject ret = null;
		synchronized(m_children) {
			JMSUtils.sync(m_children);
			if(m_children.size() > 0)
				ret = (JMSObject)JMSUtils.get(m_children.iterator());
		}
		return ret;
	}

	final boolean isOpen() {
		return m_isOpen.test();
	}

	/**
	 * Needs both the closed flag and no lock holders, so it stays false while closeWait is still
	 * draining.
	 */
	final boolean isClosed() {
		boolean ret = false;
		synchronized(m_sync) {
			ret = !m_isOpen.test() && m_users.size() == 0;
		}
		return ret;
	}

	/**
	 * Only the root's flag counts; children delegate up the chain.
	 */
	final boolean isStarted() {
		return m_parent == null ? m_isStarted.test() : m_parent.isStarted();
	}

	final boolean isDirty() {
		return m_isDirty.test();
	}

	/**
	 * dirtyFunc runs only when testAndSet(true) returns false, the same test close uses on
	 * m_closeDone for its one-time work.
	 */
	final void touch() throws JMSException {
		if(!m_isDirty.testAndSet(true))
			dirtyFunc();
	}

	final boolean lock(String func) throws JMSException {
		return lock(func, true, false, false);
	}

	final boolean lock(String func, boolean doDirty) throws JMSException {
		return lock(func, doDirty, false, false);
	}

	final boolean lockReceive(String func) throws JMSException {
		return lock(func, true, true, false);
	}

	final boolean lockXA(String func) throws JMSException {
		return lock(func, true, false, true);
	}

	/**
	 * Locks are taken child first, then each ancestor's m_sync up to the root, and unlock follows
	 * the same order.
	 */
	private boolean lock(String func, boolean doDirty,
		boolean isReceive, boolean isXA) throws JMSException {
		synchronized(m_sync) {
			// XA locks skip the open check, so they still succeed after closeWait clears m_isOpen,
			// and closeWait then waits for them too.
			if(!isXA && !m_isOpen.test())
				throw new javax.jms.IllegalStateException(
					ErrorCodes.getMessage(1602, this));
			Thread t = Thread.currentThread();
			// Ancestors are locked with a null func, so only the object the caller named records a
			// stats phase.
			if(m_parent != null) {
				boolean ok = m_parent.lock(null, doDirty, 
					isReceive, isXA);
				// A false result only comes from the root during a receive while stopped, and at
				// that point nothing is registered at any level.
				if(!ok)
					return false;
			}
			if(doDirty) {
				try {
					touch();
				} catch(JMSException ex) {
					if(m_parent != null)
						m_parent.unlock();
					throw ex;
				}
			}
			// Receivers are counted only on the root, which is what stopWait drains. For example,
			// a receive on a grandchild adds one receiver entry at the root and one user entry at
			// each of the three levels.
			if(m_parent == null && isReceive) {
				if(!m_isStarted.test())
					return false;
				add("receiver", m_receivers, t);
			}
			add("user", m_users, t);
		}
		// Runs outside m_sync; the matching unlock pops this record.
		pushPhase(func);
		return true;
	}

	protected void dirtyFunc() throws JMSException {}

	/**
	 * Must run on the thread that locked, since counts are keyed by Thread; with no entry, remove
	 * throws error 2202.
	 */
	final void unlock() {
		popPhase();
		synchronized(m_sync) {
			Thread t = Thread.currentThread();
			remove("user", m_users, t);
			if(m_receivers.containsKey(t))
				remove("receiver", m_receivers, t);
			if(m_parent != null)
				m_parent.unlock();
			// Wakes the closeWait and stopWait loops, which otherwise recheck only every WAIT_POLL
			// ms.
			m_sync.notifyAll();
		}
	}

	/**
	 * Because each lock also counts on every ancestor, this also waits for threads inside any
	 * descendant.
	 */
	final void closeWait() {
		synchronized(m_sync) {
			m_isOpen.set(false);
			while(m_users.size() > 0) {
				printWaiters("user", m_users);
				JMSUtils.wait(m_sync, WAIT_POLL);
			}
		}
	}

	final void closeAll() throws JMSException {
		List exList = new ArrayList();
		synchronized(m_children) {
			Iterator iter = m_children.iterator();
			while(iter.hasNext()) {
				JMSObject child = (JMSObject)JMSUtils.get(iter);
				if(child != null) {
					try {
						child.close();
					} catch(Throwable ex) {
						exList.add(JMSUtils.makeJMSException(
							"close", ex));
					}
				}
			}
			m_children.clear();
		}
		if(exList.size() > 0)
			JMSUtils.toJMSException("close", exList);
	}

	protected void localClose() throws JMSException {}

	/**
	 * The calling thread must hold no lock on this object or a descendant, or closeWait never
	 * returns. m_closeDone under this monitor runs the child, localClose and stats work once, even
	 * on repeated or concurrent calls. closeWait comes first so children are closed with no thread
	 * inside them.
	 */
	public final void close() throws JMSException {
		if(JMSUtils.isDaemon())
			JMSUtils.toJMSException(ErrorCodes.getMessage(
				1204, this, "close"));
		closeWait();
		synchronized(this) {
			if(!m_closeDone.testAndSet(true)) {
				closeAll();
				localClose();
				JMSStats.close(m_dmsName);
			}
		}
	}

	/**
	 * Root only; any other object gets error 2201.
	 */
	final void startAll() {
		if(m_parent != null)
			throw new RuntimeException(ErrorCodes.getMessage(2201, this,
				"start"));
		m_isStarted.set(true);
	}

	/**
	 * Clearing the flag first makes new receive locks return false, then it waits for current
	 * receivers at the root to unlock.
	 */
	final void stopWait() {
		if(m_parent != null)
			throw new RuntimeException(ErrorCodes.getMessage(2201, this,
				"stop"));
		m_isStarted.set(false);
		synchronized(m_sync) {
			while(m_receivers.size() > 0) {
				printWaiters("receivers", m_receivers);
				JMSUtils.wait(m_sync, WAIT_POLL);
			}
		}
	}

	/**
	 * Keeps a reentrant per-thread count: a second lock by the same thread stores 2, and remove
	 * steps back to 1 before deleting the entry.
	 */
	private void add(String pfx, Map m, Thread t) {
		int count = 1;
		if(m.containsKey(t)) {
			Integer i = (Integer)m.get(t);
			count = i.intValue() + 1;
		}
		m.put(t, new Integer(count));
	}

	private void remove(String pfx, Map m, Thread t) {
		int count = 0;
		if(m.containsKey(t)) {
			Integer i = (Integer)m.get(t);
			count = i.intValue() - 1;
			if(count > 0)
				m.put(t, new Integer(count));
			else if(count == 0)
				m.remove(t);
			else if(count < 0)
				throw new RuntimeException(ErrorCodes.getMessage(2203,
					this, pfx, t, new Integer(count)));
		} else
			throw new RuntimeException(ErrorCodes.getMessage(2202, this,
				pfx, t));
	}

	private void printWaiters(String pfx, Map m) {
		if(DEBUG_WAIT) {
			Thread t = Thread.currentThread();
			JMSUtils.trace(m_id + ": " + t + " waiting for locks on "
				+ pfx);
			Iterator iter = m.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				Thread ut = (Thread)entry.getKey();
				Integer i = (Integer)entry.getValue();
				JMSUtils.trace("    " + ut + " -> " + i);
			}
		}
	}

	/**
	 * The token comes from JMSStats.phase, or 0 for a null func; stats failures only produce a
	 * warning, so lock itself cannot fail here.
	 */
	private void pushPhase(String func) {
		try {
			m_phase.push(new ActivationRecord(func,
				JMSUtils.isNull(func) ? 0L
				: JMSStats.phase(m_dmsName, func)));
		} catch(Throwable ex) {
			JMSUtils.warn("pushPhase", ex);
		}
	}

	/**
	 * Pops the latest record from the shared stack and passes its func and token back to
	 * JMSStats.phase.
	 */
	private void popPhase() {
		try {
			ActivationRecord rec = (ActivationRecord)m_phase.pop();
			if(!JMSUtils.isNull(rec.getFunc()))
				JMSStats.phase(m_dmsName, rec.getFunc(), rec.getTok());
		} catch(Throwable ex) {
			JMSUtils.warn("popPhase", ex);
		}
	}

	/**
	 * Guards the open check and both thread maps; m_children has its own monitor.
	 */
	private final Object m_sync = new Object();
	private final String m_id;
	private final JMSObject m_parent;
	private final Tset m_isOpen = new Tset(true);
	private final Tset m_isStarted = new Tset(false);
	private final Tset m_isDirty = new Tset(false);
	private final Tset m_closeDone = new Tset(false);
	private final Set m_children = new HashSet();
	/**
	 * Maps each thread to its lock count, including locks taken through descendants.
	 */
	private final Map m_users = new HashMap();
	/**
	 * Maps each thread to its receive-lock count; entries are added only on the root.
	 */
	private final Map m_receivers = new HashMap();
	private final String m_dmsName;
	private final Stack m_phase = new Stack();

	/**
	 * Poll period in milliseconds for the closeWait and stopWait loops.
	 */
	private static final long WAIT_POLL = 1000L;
	/**
	 * Boolean(String) is true only for "true" in any letter case, so any other knob value leaves
	 * tracing off.
	 */
	private static final boolean DEBUG_WAIT
		= new Boolean(Knobs.getProperty("oc4j.jms.debugWait")).booleanValue();

	/**
	 * Pairs the locked func name with the stats token its phase started with.
	 */
	private static final class ActivationRecord {

		public ActivationRecord(String func, long tok) {
			m_func = func;
			m_tok = tok;
		}

		public String getFunc() {
			return m_func;
		}

		public long getTok() {
			return m_tok;
		}

		String m_func;
		long m_tok;
	}
}
