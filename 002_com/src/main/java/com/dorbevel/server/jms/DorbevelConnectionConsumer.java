/*
 * Implements a JMS connection consumer that receives messages on a session of its own and hands
 * them in batches to server sessions from the pool. The constructor attaches to the connection and
 * opens a non-transacted AUTO_ACKNOWLEDGE session. On it, the constructor creates a plain
 * consumer, or a durable subscriber when a name is given, then starts a daemon thread that runs
 * dispatch. localClose stops that loop by clearing m_thr, then closes the consumer and the
 * session.
 */
package com.dorbevel.server.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Application server facility: receives from the destination on a session of its own and hands
 * up to maxMessages messages at a time to a server session of the pool, which runs them through
 * its session's listener.
 */
public class DorbevelConnectionConsumer extends JMSObject implements ConnectionConsumer {
    private final ServerSessionPool m_pool;
    private final int m_maxMessages;
    private final DorbevelSession m_session;
    private final MessageConsumer m_cons;
    /**
     * Volatile so that the dispatch thread sees the null written by localClose.
     */
    private volatile Thread m_thr;

    DorbevelConnectionConsumer(DorbevelConnection conn, Destination dest, String name, String selector, ServerSessionPool pool,
            int maxMessages) throws JMSException {
        super("ConnectionConsumer", conn);
        conn.attach(this);
        m_pool = pool;
        m_maxMessages = maxMessages;
        m_session = (DorbevelSession) conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        m_cons = name == null ? m_session.createConsumer(dest, selector) : m_session.createDurableSubscriber((Topic) dest, name, selector, false);
        m_thr = new Thread(new Runnable() {
            public void run() {
                dispatch();
            }
        }, "ConnectionConsumer[" + getID() + "]");
        m_thr.setDaemon(true);
        m_thr.start();
    }

    public ServerSessionPool getServerSessionPool() throws JMSException {
        return m_pool;
    }

    private void dispatch() {
        JMSUtils.addDaemon();
        Thread me = Thread.currentThread();
        try {
            while (m_thr == me && isOpen()) {
                Message msg = m_cons.receive(POLL);
                // A timed-out receive loops back, so the thread and open checks run again after
                // each POLL timeout.
                if (msg == null) {
                    continue;
                }
                ServerSession ss = m_pool.getServerSession();
                DorbevelSession s = (DorbevelSession) ss.getSession();
                s.loadMessage(msg);
                // A batch is the first message plus up to maxMessages - 1 more that are already
                // waiting; with maxMessages 3 a batch holds at most 3 messages, and a value of 1
                // or less gives single messages.
                for (int i = 1; i < m_maxMessages && (msg = m_cons.receiveNoWait()) != null; i++) {
                    s.loadMessage(msg);
                }
                ss.start();
            }
        } catch (Throwable ex) {
            // Errors are logged only while the consumer is still open, so failures caused by
            // closing it are not logged.
            if (isOpen()) {
                JMSUtils.error("connectionConsumer " + getID(), ex);
            }
        } finally {
            JMSUtils.removeDaemon();
        }
    }

    protected void localClose() throws JMSException {
        m_thr = null;
        JMSUtils.closeIt(m_cons);
        JMSUtils.closeIt(m_session);
    }

    private static final long POLL = ((Long) Knobs.getKnob("oc4j.jms.messagePoll")).longValue();
}
