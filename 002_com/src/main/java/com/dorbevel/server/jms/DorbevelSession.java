/*
 * Implements a JMS session whose work the server tracks under transaction ids, in three modes:
 * local transactions committed or rolled back through the server, non-transacted sessions that
 * acknowledge automatically or on client request, and XA branches driven through the XAResource
 * methods. Producers, consumers and listeners call back into send, getOneMessage, handleMessage
 * and acknowledge, which tag each enqueue and dequeue with the current local or global id. The
 * local id is the session id plus a counter that each commit, rollback or recover advances, so
 * later work lands in a fresh server transaction. Inside a container, checkForCMT enlists the
 * session in the thread's transaction before each send or receive. Nearly every public method
 * brackets its body with lock and unlock, and the flags m_inList, m_sessMod and m_inLocal link
 * listener callbacks, auto-commit and enlistment.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.ThreadState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionInProgressException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class DorbevelSession extends JMSObject implements Session, XAResource,
      CMTTricks, JMSDomain {
   // === ctors

   DorbevelSession(DorbevelConnection conn, boolean transacted, int ackMode,
         boolean isXA, int domain) throws JMSException {
      super("Session", conn);

      // Only non-transacted sessions have their ack mode checked; a transacted session stores the
      // given mode untouched, and getAcknowledgeMode reports SESSION_TRANSACTED in its place.
      if (!transacted)
         verifyAckMode(ackMode);

      m_conn = conn;
      m_transacted = transacted;
      m_ackMode = ackMode;
      m_isXA = isXA;
      m_domain = domain;
      // Registration with the connection comes after every field is assigned.
      m_conn.attach(this);

      state("domain", JMSUtils.pp(m_domain));
      state("isXA", "" + m_isXA);
      state("transacted", "" + m_transacted);
      state("acknowledgeMode", JMSUtils.ppAckMode(m_transacted, m_ackMode));
   }

   // === Object overrides

   public String toString() {
      return JMSUtils.pp(m_isXA, m_domain) //
            + "Session[" + getID() //
            + "," + m_transacted //
            + "," + JMSUtils.ppAckMode(m_transacted, m_ackMode) + "]";
   }

   // === Session implementation

   public final synchronized void commit() throws JMSException {
      lock("commit");

      try {
         // assertTransacted rejects non-transacted sessions, XA sessions and sessions inside a
         // global branch before the server is touched.
         assertTransacted("commit");

         getServer().commit(getLocalID());
         // Advancing the counter retires the committed id, so later work goes under the next local
         // id (see getLocalID).
         m_txid++;
         m_inLocal.set(false);
         // A commit made from inside onMessage marks the session as changed, so handleMessage
         // skips its auto-commit and doListener stops retrying a listener that throws afterwards.
         if (m_inList.test())
            m_sessMod.set(true);

         state("txid", "" + m_txid);
      } //
      finally {
         unlock();
      }
   }

   public final synchronized QueueBrowser createBrowser(Queue q)
         throws JMSException {
      return createBrowser(q, null);
   }

   public final synchronized QueueBrowser createBrowser(Queue q, String selector)
         throws JMSException {
      lock("createBrowser");

      try {
         // queue domain
         JMSUtils.assertDomain(this, 0, m_domain);

         return new DorbevelQueueBrowser(this, q, selector);
      } //
      finally {
         unlock();
      }
   }

   /**
    * Type codes passed to makeMessage are 1 bytes, 2 map, 3 plain, 4 object, 5 stream and 6 text;
    * the overloads that take a body set useBody, so even a null body reaches the body constructor.
    */
   public final synchronized BytesMessage createBytesMessage()
         throws JMSException {
      return (BytesMessage) makeMessage("createBytesMessage", 1, null);
   }

   public final synchronized MessageConsumer createConsumer(Destination dest)
         throws JMSException {
      return createConsumer(dest, null, false);
   }

   public final synchronized MessageConsumer createConsumer(Destination dest,
         String selector) throws JMSException {
      return createConsumer(dest, selector, false);
   }

   public final synchronized MessageConsumer createConsumer(Destination dest,
         String selector, boolean noLocal) throws JMSException {
      lock("createConsumer");

      try {
         // Temporary destinations must belong to this session's domain; null and ordinary
         // destinations pass this check unchanged.
         checkTemporaryDomain(dest);

         return new DorbevelMessageConsumer(this, dest, null, selector,
               noLocal, 2);
      } //
      finally {
         unlock();
      }
   }

   public final synchronized TopicSubscriber createDurableSubscriber(Topic t,
         String name) throws JMSException {
      return createDurableSubscriber(t, name, null, false);
   }

   public final synchronized TopicSubscriber createDurableSubscriber(Topic t,
         String name, String selector, boolean noLocal) throws JMSException {
      lock("createDurableSubscriber");

      try {
         // topic domain
         JMSUtils.assertDomain(this, 1, m_domain);
         // A name that JMSUtils.isNull flags is handed to toJMSException with error 1201.
         if (JMSUtils.isNull(name))
            JMSUtils
                  .toJMSException(ErrorCodes.getMessage(1201, this));

         return new DorbevelTopicSubscriber(this, t, name, selector, noLocal);
      } //
      finally {
         unlock();
      }
   }

   public final synchronized MapMessage createMapMessage() throws JMSException {
      return (MapMessage) makeMessage("createMapMessage", 2, null);
   }

   public final synchronized Message createMessage() throws JMSException {
      return makeMessage("createMessage", 3, null);
   }

   public final synchronized ObjectMessage createObjectMessage()
         throws JMSException {
      return (ObjectMessage) makeMessage("createObjectMessage", 4, null);
   }

   public final synchronized ObjectMessage createObjectMessage(
         Serializable body) throws JMSException {
      return (ObjectMessage) makeMessage("createObjectMessage", 4, body, true);
   }

   public final synchronized MessageProducer createProducer(Destination dest)
         throws JMSException {
      lock("createProducer");

      try {
         checkTemporaryDomain(dest);

         return new DorbevelMessageProducer(this, dest, 2);
      } //
      finally {
         unlock();
      }
   }

   public final synchronized Queue createQueue(String qName)
         throws JMSException {
      lock("createQueue");

      try {
         JMSUtils.assertDomain(this, 0, m_domain);
         if (JMSUtils.isNull(qName))
            JMSUtils
                  .toJMSException(ErrorCodes.getMessage(1900, this));

         // The session checks only the domain and the name; the connection builds the Queue
         // object.
         return m_conn.createQueue(qName);
      } //
      finally {
         unlock();
      }
   }

   public final synchronized StreamMessage createStreamMessage()
         throws JMSException {
      return (StreamMessage) makeMessage("createStreamMessage", 5, null);
   }

   public final synchronized TemporaryQueue createTemporaryQueue()
         throws JMSException {
      lock("createTemporaryQueue");

      try {
         JMSUtils.assertDomain(this, 0, m_domain);

         // Each temporary destination gets a freshly generated name, and the server creates it
         // before the local object exists; the boolean passed to createTemporary is true for
         // queues and false for topics.
         String dName = JMSUtils.newID("TemporaryQueue");

         getServer().createTemporary(dName, true, m_domain);

         return new DorbevelTemporaryQueue(dName, m_conn, m_domain);
      } //
      finally {
         unlock();
      }
   }

   public final synchronized TemporaryTopic createTemporaryTopic()
         throws JMSException {
      lock("createTemporaryTopic");

      try {
         JMSUtils.assertDomain(this, 1, m_domain);

         String dName = JMSUtils.newID("TemporaryTopic");

         getServer().createTemporary(dName, false, m_domain);

         return new DorbevelTemporaryTopic(dName, m_conn, m_domain);
      } //
      finally {
         unlock();
      }
   }

   public final synchronized TextMessage createTextMessage()
         throws JMSException {
      return (TextMessage) makeMessage("createTextMessage", 6, null);
   }

   public final synchronized TextMessage createTextMessage(String body)
         throws JMSException {
      return (TextMessage) makeMessage("createTextMessage", 6, body, true);
   }

   public final synchronized Topic createTopic(String tName)
         throws JMSException {
      lock("createTopic");

      try {
         JMSUtils.assertDomain(this, 1, m_domain);
         if (JMSUtils.isNull(tName))
            JMSUtils
                  .toJMSException(ErrorCodes.getMessage(1900, this));

         return m_conn.createTopic(tName);
      } //
      finally {
         unlock();
      }
   }

   public final synchronized int getAcknowledgeMode() throws JMSException {
      lock("getAcknowledgeMode");

      try {
         return (m_transacted) ? Session.SESSION_TRANSACTED : m_ackMode;
      } //
      finally {
         unlock();
      }
   }

   public final synchronized MessageListener getMessageListener()
         throws JMSException {
      lock("getMessageListener");

      try {
         // Guarded by assertNotContainer, as are run and setMessageListener.
         JMSUtils.assertNotContainer(this, "getMessageListener");

         return m_listener;
      } //
      finally {
         unlock();
      }
   }

   public final synchronized boolean getTransacted() throws JMSException {
      lock("getTransacted");

      try {
         return m_transacted;
      } //
      finally {
         unlock();
      }
   }

   public final synchronized void recover() throws JMSException {
      lock("recover");

      try {
         // Only non-transacted sessions outside a global branch may recover; the work held under
         // the current local id is rolled back and a new id begins.
         assertNotTransacted("recover");

         getServer().rollback(getLocalID());
         m_txid++;
         m_inLocal.set(false);
         if (m_inList.test())
            m_sessMod.set(true);
      } //
      finally {
         unlock();
      }
   }

   public final synchronized void rollback() throws JMSException {
      lock("rollback");

      try {
         assertTransacted("rollback");

         // Same step order as commit, with a server rollback of the current local id.
         getServer().rollback(getLocalID());
         m_txid++;
         m_inLocal.set(false);
         if (m_inList.test())
            m_sessMod.set(true);

         state("txid", "" + m_txid);
      } //
      finally {
         unlock();
      }
   }

   public final synchronized void run() {
      // Hands each message queued by loadMessage to the session-wide listener; exceptions are
      // logged, not rethrown.
      JMSUtils.addDaemon();

      try {
         lock("run");

         try {
            JMSUtils.assertNotContainer(this, "run");

            Iterator iter = m_msgs.iterator();
            while (iter.hasNext()) {
               DorbevelMessage msg = (DorbevelMessage) iter.next();

               doListener(m_listener, msg, null);
            }

         } //
         finally {
            unlock();
         }
      } //
      catch (Throwable ex) {
         JMSUtils.error("run", ex);
      } //
      finally {
         // The queue is emptied in finally, even when delivery throws, so a failed batch is not
         // replayed by the next run.
         m_msgs.clear();
      }

      JMSUtils.removeDaemon();
   }

   public final synchronized void setMessageListener(MessageListener listener)
         throws JMSException {
      lock("setMessageListener");

      try {
         JMSUtils.assertNotContainer(this, "setMessageListener");

         // A null listener is refused while loaded messages still wait for run, since run would
         // pass them to m_listener.
         if ((m_msgs.size() != 0) && (listener == null))
            JMSUtils.toJMSException(ErrorCodes.getMessage(
                  1901, this, new Integer(m_msgs.size())));

         m_listener = listener;

         state("sessionListener", "" + listener);
      } //
      finally {
         unlock();
      }
   }

   public final synchronized void unsubscribe(String name) throws JMSException {
      lock("unsubscribe");

      try {
         // Unsubscribe is allowed only in the topic domain; the name goes to the server as given.
         JMSUtils.assertDomain(this, 1, m_domain);

         getServer().unsubscribe(name);
      } //
      finally {
         unlock();
      }
   }

   public final synchronized void delistCurrent() throws JMSException {
      try {
         // Delisting with TMSUSPEND suspends the branch rather than ending it; clearing m_appTrans
         // makes the next checkForCMT treat the thread's transaction as new and enlist again.
         if (m_appTrans != null) {
            m_appTrans.delistResource(this, TMSUSPEND);

            m_appTrans = null;
         }
      } //
      catch (Throwable ex) {
         JMSUtils.toJMSException("delistResource()", ex);
      }
   }

   public final boolean isXA() {
      return m_isXA;
   }

   public final int getDomain() {
      return m_domain;
   }

   protected final void localClose() throws JMSException {
      // Closing is refused while loaded messages still wait for run, reporting their count.
      if (m_msgs.size() > 0)
         JMSUtils
               .toJMSException(ErrorCodes.getMessage(1901,
                     this, new Integer(m_msgs.size())));

      // Transacted and client-acknowledge sessions roll back uncommitted or unacknowledged work on
      // close and retire the id.
      if (m_transacted || (m_ackMode == Session.CLIENT_ACKNOWLEDGE)) {
         getServer().rollback(getLocalID());
         m_txid++;
      }
   }

   public synchronized void commit(Xid xid, boolean singlePhase)
         throws XAException {
      try {
         lockXA("commit");

         try {
            // locateCheck rejects a branch marked to fail with XA_RBROLLBACK and one older than
            // m_xaTimeout with XA_RBTIMEOUT before anything is committed.
            locateCheck(xid, "commit");

            // The branch leaves both m_xids and the prepared list before the server commit runs.
            remove(xid);

            getServer().commit(getTx(xid));
         } //
         finally {
            unlock();
         }
      } //
      catch (Throwable ex) {
         // Failures are handed to JMSUtils.toXAException together with XAER_RMERR.
         JMSUtils.toXAException("commit(" + xid + "," + singlePhase + ")", ex,
               XAException.XAER_RMERR);
      }
   }

   public synchronized void end(Xid xid, int flags) throws XAException {
      try {
         lockXA("end");

         try {
            Tstate ts = locate(xid, "end");

            // Tstate.updateState applies the end flags, such as TMSUCCESS, TMFAIL or TMSUSPEND, to
            // the branch.
            ts.updateState(xid, flags);

            // The current branch is cleared only when the ended xid is the same object that start
            // made current.
            if (m_currXid == xid)
               m_currXid = null;

            state("xid", "" + m_currXid);
         } //
         finally {
            unlock();
         }
      } //
      catch (Throwable ex) {
         JMSUtils.toXAException("end(" + xid + "," + flags + ")", ex,
               XAException.XAER_RMERR);
      }
   }

   public synchronized void forget(Xid xid) throws XAException {
      try {
         lockXA("forget");

         try {
            // Forgetting only drops the branch from the local tables; the server is not called.
            remove(xid);
         } //
         finally {
            unlock();
         }
      } //
      catch (Throwable ex) {
         JMSUtils.toXAException("forget(" + xid + ")", ex,
               XAException.XAER_RMERR);
      }
   }

   public synchronized int getTransactionTimeout() throws XAException {
      int ret = 0;

      try {
         lockXA("getTransactionTimeout");

         // A fresh session and one set to 0 both return Integer.MAX_VALUE here, never 0.
         ret = m_xaTimeout;

         unlock();
      } //
      catch (Throwable ex) {
         JMSUtils.toXAException("getTransactionTimeout()", ex,
               XAException.XAER_RMERR);
      }

      return ret;
   }

   public synchronized boolean isSameRM(XAResource xar) throws XAException {
      boolean ret = false;

      try {
         lockXA("isSameRM");

         try {
            // Resources count as the same only when both are DorbevelSessions with equal ids, so
            // two sessions are never merged into one branch.
            ret = (xar == null) ? false
                  : xar instanceof DorbevelSession ? ((DorbevelSession) xar)
                        .getID().equals(getID()) : false;
         } //
         finally {
            unlock();
         }
      } //
      catch (Throwable ex) {
         JMSUtils.toXAException("isSameRM(" + xar + ")", ex,
               XAException.XAER_RMERR);
      }

      return ret;
   }

   public synchronized int prepare(Xid xid) throws XAException {
      try {
         lockXA("prepare");

         try {
            // After the failure and timeout checks the branch votes XA_OK; contains keeps each xid
            // once in the prepared list that recover scans.
            locateCheck(xid, "prepare");

            if (!m_prepXids.contains(xid))
               m_prepXids.add(xid);
         } //
         finally {
            unlock();
         }
      } //
      catch (Throwable ex) {
         JMSUtils.toXAException("prepare(" + xid + ")", ex,
               XAException.XAER_RMERR);
      }

      return XAResource.XA_OK;
   }

   public synchronized Xid[] recover(int flags) throws XAException {
      // m_prepCur is -1 outside a scan, so the first call of a scan must carry TMSTARTRSCAN,
      // otherwise XAER_PROTO is reported.
      if ((m_prepCur == -1) && !matches(flags, TMSTARTRSCAN))
         JMSUtils.toXAException(ErrorCodes.getMessage(1902,
               this, "recover(" + flags + ")"), XAException.XAER_PROTO);

      // Without TMSTARTRSCAN, flags other than TMNOFLAGS with bits outside the start and end scan
      // flags are reported as XAER_INVAL; TMSTARTRSCAN with TMENDRSCAN returns the whole list and
      // closes the scan in one call.
      if (matches(flags, TMSTARTRSCAN))
         m_prepCur = 0;
      else if ((flags != TMNOFLAGS) && ((flags & ~(TMSTARTRSCAN | TMENDRSCAN)) != TMNOFLAGS))
         JMSUtils.toXAException(ErrorCodes.getMessage(1903,
               this, "recover(" + flags + ")"), XAException.XAER_INVAL);

      // Entries from the cursor to the end are returned and the cursor is left at the end. With x1
      // and x2 prepared, recover(TMSTARTRSCAN) returns both and leaves the cursor at 2;
      // recover(TMNOFLAGS) then returns an empty array unless prepare added x3 meanwhile, in which
      // case it returns x3.
      List l = new ArrayList();
      while (m_prepCur < m_prepXids.size()) {
         if (m_prepXids.get(m_prepCur) != null)
            l.add(m_prepXids.get(m_prepCur));

         ++m_prepCur;
      }

      // TMENDRSCAN closes the scan: the prepared list is emptied and the cursor returns to -1, so
      // the next call must start a new scan.
      if (matches(flags, TMENDRSCAN)) {
         m_prepXids.clear();

         m_prepCur = -1;
      }

      Xid[] xids = new Xid[l.size()];
      l.toArray(xids);

      return xids;
   }

   public synchronized void rollback(Xid xid) throws XAException {
      try {
         lockXA("rollback");

         try {
            // locate rather than locateCheck is used, so failed or timed-out branches can still be
            // rolled back.
            locate(xid, "rollback");
            remove(xid);

            getServer().rollback(getTx(xid));
         } //
         finally {
            unlock();
         }
      } catch (Throwable ex) {
         JMSUtils.toXAException("rollback(" + xid + ")", ex,
               XAException.XAER_RMERR);
      }
   }

   public synchronized boolean setTransactionTimeout(int val)
         throws XAException {
      try {
         lockXA("setTransactionTimeout");

         try {
            // A value of 0 restores the initial Integer.MAX_VALUE; negative values are reported as
            // XAER_INVAL and leave the timeout unchanged.
            if (val == 0)
               m_xaTimeout = Integer.MAX_VALUE;
            else if (val > 0)
               m_xaTimeout = val;
            else
               JMSUtils.toXAException(ErrorCodes.getMessage(
                     1904, this, "setTransactionTimeout("
                           + val + ")"), XAException.XAER_INVAL);
         } //
         finally {
            unlock();
         }
      } //
      catch (Throwable ex) {
         JMSUtils.toXAException("setTransactionTimeout(" + val + ")", ex,
               XAException.XAER_RMERR);
      }

      return true;
   }

   public synchronized void start(Xid xid, int flags) throws XAException {
      try {
         lockXA("start");

         try {
            // A session holds one active branch at a time; start while another xid is current is
            // reported as XAER_PROTO.
            if (m_currXid != null)
               JMSUtils.toXAException(ErrorCodes.getMessage(
                     1905, this, "start(" + xid + ","
                           + flags + ")", m_currXid), XAException.XAER_PROTO);

            // An unknown xid gets a fresh Tstate; a known xid is accepted only with TMJOIN or
            // TMRESUME, otherwise XAER_DUPID.
            Tstate ts = (Tstate) m_xids.get(xid);

            if (ts == null) {
               ts = new Tstate(null);
               m_xids.put(xid, ts);
            } else if ((flags != TMJOIN) && (flags != TMRESUME))
               JMSUtils.toXAException(ErrorCodes.getMessage(
                     1906, this, "start(" + xid + ","
                           + flags + ")"), XAException.XAER_DUPID);

            ts.updateState(xid, flags);

            // state 1: branch is active
            if (ts.getState() == 1)
               m_currXid = xid;

            state("xid", "" + m_currXid);
         } //
         finally {
            unlock();
         }
      } //
      catch (Throwable ex) {
         JMSUtils.toXAException("start(" + xid + "," + flags + ")", ex,
               XAException.XAER_RMERR);
      }
   }

   public final synchronized DorbevelMessageBrowser makeBrowser(Destination d,
         String name, String selector) throws JMSException {
      lock("makeBrowser");

      Object o = null;
      try {
         // The destination's type selects a queue or topic browser; name is passed only to the
         // topic browser.
         checkTemporaryDomain(d);

         if (JMSUtils.isQ(d))
            o = new DorbevelQueueBrowser(this, (Queue) d, selector);
         else
            o = new DorbevelTopicBrowser(this, (Topic) d, name, selector);
      } //
      finally {
         unlock();
      }

      return (DorbevelMessageBrowser) o;
   }

   // === Internal API

   final DorbevelConnection getConnection() {
      return m_conn;
   }

   final JMSCommands getServer() throws JMSException {
      return m_conn.getServer();
   }

   final synchronized void acknowledge() throws JMSException {
      lock("acknowledge");

      try {
         // Transacted sessions and sessions inside a global branch ignore acknowledge; their work
         // ends with commit, rollback or the transaction manager.
         if (m_transacted || (m_currXid != null))
            return;

         // Only CLIENT_ACKNOWLEDGE sessions act: committing the local id acknowledges every
         // message received under it at once, and the id moves on.
         if (m_ackMode != Session.CLIENT_ACKNOWLEDGE)
            return;

         getServer().commit(getLocalID());
         m_txid++;
         m_inLocal.set(false);
         if (m_inList.test())
            m_sessMod.set(true);
      } // 
      finally {
         unlock();
      }
   }

   final synchronized void send(MessageProducer prod, Destination dest,
         Message omsg, int deliveryMode, int priority, long ttl,
         boolean noMsgID, boolean noTimestamp) throws JMSException {
      try {
         // Locking the caller's message keeps concurrent sends of the same object from
         // interleaving header updates.
         synchronized (omsg) {
            // convert can return a separate DorbevelMessage for the caller's message; the headers
            // are copied back at the end.
            DorbevelMessage msg = (DorbevelMessage) JMSUtils.convert(this, omsg);

            String id = "ID:" + JMSUtils.newID("Message");

            long millis = System.currentTimeMillis();

            msg.setJMSDestination(dest);
            msg.setJMSDeliveryMode(deliveryMode);
            msg.setJMSPriority(priority);
            msg.setID(id, noMsgID);
            msg.setTimestamp(millis, noTimestamp);
            // A ttl of 0 or less means no expiry; otherwise the expiry is absolute, e.g. ttl 5000
            // sent at millis 1000000 gives 1005000.
            msg.setJMSExpiration((ttl <= 0) ? 0 : (ttl + millis));

            // Enlistment runs before keepState is computed because it can change m_currXid.
            checkForCMT();

            // keepState is true when the enqueue belongs to a local or a global transaction.
            boolean keepState = m_transacted || (m_currXid != null);

            setJMSXSend(msg);

            getServer().enqMessage(JMSUtils.getName(dest), getSessionID(),
                  keepState, msg, (m_currXid != null));

            // m_inLocal latches true once local transacted work exists and stays so until a commit
            // or rollback of the local id clears it; work inside a global branch never sets it.
            if (!m_inLocal.test())
               m_inLocal.set(keepState && (m_currXid == null));

            // Copying headers back lets the caller's own message show the assigned ID, timestamp
            // and expiry.
            if (msg != omsg)
               JMSUtils.convertHeaders(omsg, msg);
         }
      } catch (Exception ex) {
         JMSUtils.toJMSException("send(" + prod + "," + dest + "," + omsg + ")",
               ex);
      }
   }

   final synchronized void assertNoListener() throws JMSException {
      // Reports error 1907 with the count while any consumer in m_listeners still has a listener.
      if (m_listeners.size() > 0)
         JMSUtils
               .toJMSException(ErrorCodes.getMessage(1907,
                     this, new Integer(m_listeners.size())));
   }

   final synchronized boolean handleMessage(int consID,
         MessageListener listener, DorbevelMessageConsumer cons)
         throws JMSException {
      // When lockReceive fails, false is returned without dequeuing anything.
      boolean ok = lockReceive(null);
      if (!ok)
         return false;

      try {
         // inListener true forces keepState, so the dequeue stays uncommitted until the listener
         // returns.
         DorbevelMessage msg = receive(consID, true);
         if (msg == null)
            return false;

         doListener(listener, msg, cons);

         // auto-commit the delivery unless the listener changed session state
         if (!m_transacted && (m_currXid == null)
               && (m_ackMode != Session.CLIENT_ACKNOWLEDGE) && !m_sessMod.test()) {
            // A listener that threw on every attempt still has its delivery committed here,
            // because doListener has already moved the message to the exception queue.
            getServer().commit(getLocalID());
            m_txid++;
            m_inLocal.set(false);
         }
      } //
      finally {
         unlock();
      }

      return true;
   }

   final synchronized Message getOneMessage(int consID) throws JMSException {
      boolean ok = lockReceive(null);
      if (!ok)
         return null;

      try {
         // inListener false lets an auto or dups-ok session dequeue without held state, so no
         // commit follows here.
         return receive(consID, false);
      } //
      finally {
         unlock();
      }
   }

   final synchronized void addListener(String consID) throws JMSException {
      // While started, a session that already has listeners rejects a listener for a new consumer
      // ID with error 1908; re-adding an ID already present passes, and the set ignores the
      // duplicate.
      if (isStarted() && (m_listeners.size() > 0)
            && !m_listeners.contains(consID))
         JMSUtils.toJMSException(ErrorCodes.getMessage(1908,
               this, new Integer(m_listeners.size()), m_conn));

      m_listeners.add(consID);
   }

   final synchronized void removeListener(String consID) {
      m_listeners.remove(consID);
   }

   final synchronized void loadMessage(Message msg) {
      // Queued messages wait for run, which hands them to m_listener.
      m_msgs.add(msg);
   }

   // === Implementation

   private static void verifyAckMode(int ackMode) throws JMSException {
      // The four Session constants, SESSION_TRANSACTED included, are accepted; any other value
      // goes to toJMSException with error 1909.
      if (!((ackMode == Session.AUTO_ACKNOWLEDGE)
            || (ackMode == Session.CLIENT_ACKNOWLEDGE)
            || (ackMode == Session.DUPS_OK_ACKNOWLEDGE) || (ackMode == Session.SESSION_TRANSACTED)))

         JMSUtils.toJMSException(ErrorCodes.getMessage(
               1909, new Integer(ackMode)));
   }

   private void assertTransacted(String func) throws JMSException {
      if (!m_transacted)
         throw new javax.jms.IllegalStateException(ErrorCodes.getMessage(
               1910, this, func));

      // XA sessions may not commit or roll back locally even when created transacted, and neither
      // may a session inside a global branch; the latter error names the branch xid.
      if (m_isXA)
         throw new TransactionInProgressException(ErrorCodes.getMessage(
               1911, this, func));

      if (m_currXid != null)
         throw new TransactionInProgressException(ErrorCodes.getMessage(
               1912, this, func, m_currXid));
   }

   private void assertNotTransacted(String func) throws JMSException {
      if (m_transacted)
         throw new javax.jms.IllegalStateException(ErrorCodes.getMessage(
               1913, this, func));

      if (m_currXid != null)
         throw new javax.jms.IllegalStateException(ErrorCodes.getMessage(
               1912, this, func, m_currXid));
   }

   private void checkTemporaryDomain(Destination d) throws JMSException {
      // The cast to DorbevelTemporaryDestination follows checkDestination, and the destination's
      // own domain is then checked against the session's.
      if ((d == null) || !JMSUtils.isTemp(d))
         return;

      DorbevelDestination.checkDestination(d);

      DorbevelTemporaryDestination td = (DorbevelTemporaryDestination) d;

      JMSUtils.assertDomain(td, m_domain, td.getDomain());
   }

   private DorbevelMessage receive(int consID, boolean inListener)
         throws JMSException {
      checkForCMT();

      // Listener delivery and client acknowledge also keep the dequeue pending, since
      // acknowledgment comes later.
      boolean keepState = m_transacted || (m_currXid != null) || inListener
            || (m_ackMode == Session.CLIENT_ACKNOWLEDGE);

      // getTx() tags the dequeue with the xid string inside a global branch, with the local id in
      // a transacted session, and with an empty tag otherwise.
      DorbevelMessage msg = getServer().deqMessage(consID, getSessionID(),
            getTx(), keepState, m_currXid != null);

      if (msg == null)
         return null;

      if (!m_inLocal.test())
         m_inLocal.set(keepState && (m_currXid == null));

      // Delivered messages have read-only body and headers and know their session and whether they
      // arrived in a global branch.
      msg.setReadOnly(true);
      msg.setHdrReadOnly(true);

      msg.setSession(this);
      msg.setInXA(m_currXid != null);

      return msg;
   }

   private static DorbevelMessage clone(DorbevelMessage msg)
         throws JMSException {
      // Each listener attempt gets its own read-only copy, so a failed attempt leaves the original
      // untouched for the next try and for the exception queue.
      DorbevelMessage ret = msg.cloneMessage();

      ret.setReadOnly(true);
      ret.setHdrReadOnly(true);

      return ret;
   }

   private void doListener(MessageListener listener, DorbevelMessage msg,
         DorbevelMessageConsumer cons) {
      // m_sessMod is reset before delivery so only changes made during this listener call count.
      m_sessMod.set(false);

      int count = 0;
      List exList = new ArrayList();

      // Up to LISTENER_ATTEMPTS tries are made; a value of 0 or less skips the loop and sends the
      // message straight to the exception queue with count 0.
      while (count < LISTENER_ATTEMPTS) {
         try {
            m_inList.set(true);
            listener.onMessage(clone(msg));

            return;
         } //
         catch (Throwable ex) {
            // If the listener changed session state before throwing, the attempt is not repeated
            // and the message does not go to the exception queue.
            if (m_sessMod.test())
               return;

            count++;

            JMSUtils.warn("onMessage", ex);

            exList.add(ex);
         } //
         finally {
            // m_inList is cleared after every attempt, so commits made outside onMessage do not
            // mark m_sessMod.
            m_inList.set(false);
         }
      }

      JMSUtils.error(ErrorCodes.getMessage(1914, this,
            listener, msg, new Integer(count)));
      try {
         // After all attempts fail, the message is wrapped with the client ID, the consumer and
         // each collected exception, then enqueued to the fixed exception queue under the same
         // transaction rules as send; a failure here is only logged.
         DorbevelMessage nmsg = msg.wrapUndeliverable(m_conn.clientID(), cons,
               exList);

         boolean keepState = m_transacted || (m_currXid != null)
               || (m_ackMode == Session.CLIENT_ACKNOWLEDGE);

         setJMSXSend(nmsg);

         getServer().enqMessage("jms/Oc4jJmsExceptionQueue", getSessionID(),
               keepState, nmsg, (m_currXid != null));
      } //
      catch (Throwable ex) {
         JMSUtils.warn("exceptionQueue", ex);
      }
   }

   private Message makeMessage(String func, int type, Object body)
         throws JMSException {
      return makeMessage(func, type, body, false);
   }

   private Message makeMessage(String func, int type, Object body,
         boolean useBody) throws JMSException {
      lock(func);

      Object o = null;
      try {
         // A type code outside 1 to 6 leaves o null, so null is returned.
         switch (type) {
         case 1:
            o = new DorbevelBytesMessage();
            break;

         case 2:
            o = new DorbevelMapMessage();
            break;

         case 3:
            o = new DorbevelMessage();
            break;

         case 4:
            o = useBody ? new DorbevelObjectMessage((Serializable) body)
                  : new DorbevelObjectMessage();
            break;

         case 5:
            o = new DorbevelStreamMessage();
            break;

         case 6:
            o = useBody ? new DorbevelTextMessage((String) body)
                  : new DorbevelTextMessage();
            break;
         }
      } //
      finally {
         unlock();
      }

      return (Message) o;
   }

   private String getSessionID() {
      // Inside a global branch the server sees the xid string as the session id; otherwise it sees
      // the local id.
      return (m_currXid == null) ? getLocalID() : getTx(m_currXid);
   }

   private String getLocalID() {
      // With id "S" and m_txid 3 this gives "S.3"; after a commit or rollback the next id is
      // "S.4".
      return getID() + "." + m_txid;
   }

   private String getTx() {
      return (m_currXid == null) ? m_transacted ? getLocalID() : ""
            : m_currXid.toString();
   }

   private String getTx(Xid xid) {
      return xid.toString();
   }

   private void setJMSXSend(DorbevelMessage msg) throws JMSException {
      // Each sent or dead-lettered message carries the producing transaction tag and the
      // connection's user, passed through JMSUtils.fold.
      msg.forceObjectProperty("JMSXProducerTXID", getTx());
      msg.forceObjectProperty("JMSXUserID", JMSUtils.fold(m_conn.getUser()));
   }

   private void checkForCMT() throws JMSException {
      // XA sessions and sessions outside a container skip container enlistment.
      if (m_isXA || !JMSServer.inContainer())
         return;

      try {
         Transaction txn = ThreadState.getCurrentTransaction();
         // The thread's transaction is already the enlisted one, so nothing changes.
         if (txn == m_appTrans)
            return;

         // The active branch is suspended before switching to another transaction or to none.
         if (m_currXid != null)
            end(m_currXid, TMSUSPEND);

         if (txn == null) {
            m_appTrans = null;
            m_currXid = null;

            state("xid", "" + m_currXid);
         } //
         else {
            // Uncommitted local transacted work blocks joining a container transaction, reported
            // as error 1915 with both ids.
            if (m_inLocal.test())
               JMSUtils.toJMSException(ErrorCodes.getMessage(
                     1915, this, txn, getTx()));

            m_appTrans = txn;

            // Under JTA, enlistResource makes the transaction manager call start on this session,
            // which sets m_currXid.
            m_appTrans.enlistResource(this);
         }
      } //
      catch (Throwable ex) {
         JMSUtils.toJMSException("enlistResource()", ex);
      }
   }

   private Tstate locate(Xid xid, String func) throws XAException {
      // An xid this session has not started is reported as XAER_NOTA.
      if (!m_xids.containsKey(xid))
         JMSUtils.toXAException(func + "(" + xid + "):",
               XAException.XAER_NOTA);

      return (Tstate) m_xids.get(xid);
   }

   private Tstate locateCheck(Xid xid, String func) throws XAException {
      Tstate ts = locate(xid, func);

      // Branches marked to fail or older than m_xaTimeout are rejected with the matching rollback
      // codes.
      if (ts.doFail())
         JMSUtils.toXAException(func + "(" + xid + "):", XAException.XA_RBROLLBACK);

      if (ts.howLong() > m_xaTimeout)
         JMSUtils.toXAException(func + "(" + xid + "):", XAException.XA_RBTIMEOUT);

      return ts;
   }

   private void remove(Xid xid) {
      m_xids.remove(xid);

      // An xid absent from either table is skipped without error.
      int i = m_prepXids.indexOf(xid);
      if (i != -1)
         m_prepXids.remove(i);
   }

   private boolean matches(int val, int flag) {
      // True when any bit of flag is set in val, so TMSTARTRSCAN|TMENDRSCAN matches both flags.
      return (((val & flag) != TMNOFLAGS));
   }

   /**
    * Session-wide listener that run uses for messages queued by loadMessage.
    */
   private MessageListener m_listener = null;
   private final List m_msgs = new ArrayList();
   /**
    * Counter in the local transaction id, advanced after each local commit or rollback.
    */
   private long m_txid = 0;
   /**
    * True only while doListener is inside onMessage.
    */
   private final Tset m_inList = new Tset(false);
   /**
    * Set when a commit, rollback, recover or acknowledge happens while m_inList is true.
    */
   private final Tset m_sessMod = new Tset(false);
   /**
    * Consumer IDs that have a listener on this session.
    */
   private final Set m_listeners = new HashSet();
   /**
    * True while local transacted work is pending; blocks enlistment in a container transaction.
    */
   private final Tset m_inLocal = new Tset(false);
   /**
    * Compared with Tstate.howLong in locateCheck; Integer.MAX_VALUE is the initial value.
    */
   private int m_xaTimeout = Integer.MAX_VALUE;
   /**
    * Container transaction this session is currently enlisted in, or null.
    */
   private Transaction m_appTrans = null;
   /**
    * Active global branch, or null outside one.
    */
   private Xid m_currXid = null;
   /**
    * Tstate for each xid started on this session and not yet committed, rolled back or forgotten.
    */
   private final Map m_xids = new HashMap();
   /**
    * Prepared xids in prepare order, read by recover scans.
    */
   private final List m_prepXids = new ArrayList();
   /**
    * Position of the recover scan in m_prepXids; -1 when no scan is open.
    */
   private int m_prepCur = -1;
   private final DorbevelConnection m_conn;
   private final boolean m_transacted;
   private final int m_ackMode;
   private final boolean m_isXA;
   private final int m_domain;
   /**
    * Read once when the class loads, from a named setting.
    */
   public static final int LISTENER_ATTEMPTS = ((Integer) Knobs
         .getKnob("oc4j.jms.listenerAttempts")).intValue();
}
