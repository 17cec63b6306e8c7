/*
 * Receives messages from one destination through a consumer id obtained from the session's server
 * at construction, and every fetch and listener delivery goes through the session with that id. A
 * synchronous receive loops on receiveNoWait, sleeping up to the poll interval between tries.
 * setMessageListener instead starts a daemon thread that keeps handing messages to the listener.
 * The m_thr field is shared by both paths: replacing or clearing it makes a running listener
 * thread leave its loop, and localClose clears it before closing the server-side consumer.
 */
package com.dorbevel.server.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Receives from a destination through a consumer registered on the server. Receives poll the
 * server every messagePoll interval; a listener is served by its own thread in the same way.
 */
public class DorbevelMessageConsumer extends JMSObject implements MessageConsumer, QueueReceiver, TopicSubscriber {
    private final DorbevelSession m_session;
    private final Destination m_dest;
    private final String m_name;
    private final String m_selector;
    private final boolean m_noLocal;
    /**
     * Server-side consumer id; every fetch, every listener delivery and the final closeConsumer
     * use it.
     */
    private final int m_consID;
    private MessageListener m_listener;
    /**
     * The listener thread currently allowed to run; a thread exits its loop once this no longer
     * refers to it.
     */
    private Thread m_thr;

    DorbevelMessageConsumer(DorbevelSession session, Destination dest, String name, String selector, boolean noLocal, int domain)
            throws JMSException {
        super("MessageConsumer", session);
        if (dest == null) {
            throw new javax.jms.InvalidDestinationException(session + ": null destination");
        }
        DorbevelDestination.checkDestination(dest);
        // Domain code 0 marks a queue and 1 a topic, and assertDomain compares it with the domain
        // passed in by the session.
        JMSUtils.assertDomain(session, JMSUtils.isQ(dest) ? 0 : 1, domain);
        MessageSelector.getSelector(selector);
        m_session = session;
        m_dest = dest;
        m_name = name;
        m_selector = selector;
        m_noLocal = noLocal;
        // The server consumer is created before attach, so if this call throws, nothing has been
        // attached to the session.
        m_consID = session.getServer().createConsumer(JMSUtils.getName(dest), selector, name, noLocal);
        session.attach(this);
        state("destination", "" + dest);
        state("selector", JMSUtils.fold(selector));
    }

    public String toString() {
        return "MessageConsumer[" + getID() + "," + m_dest + (m_name == null ? "" : "," + m_name) + "]";
    }

    public String getMessageSelector() throws JMSException {
        return m_selector;
    }

    public Queue getQueue() throws JMSException {
        // The cast throws ClassCastException when the destination is a topic; getTopic behaves the
        // same way for a queue.
        return (Queue) m_dest;
    }

    public Topic getTopic() throws JMSException {
        return (Topic) m_dest;
    }

    public boolean getNoLocal() throws JMSException {
        return m_noLocal;
    }

    public synchronized MessageListener getMessageListener() throws JMSException {
        lock("getMessageListener");
        try {
            JMSUtils.assertNotContainer(this, "getMessageListener");
            return m_listener;
        } finally {
            unlock();
        }
    }

    public synchronized void setMessageListener(MessageListener listener) throws JMSException {
        lock("setMessageListener");
        try {
            JMSUtils.assertNotContainer(this, "setMessageListener");
            if (listener != null) {
                m_session.addListener(getID());
            } else {
                m_session.removeListener(getID());
            }
            m_listener = listener;
            // Clearing m_thr first makes any earlier listener thread leave its loop at its next
            // check, so an old thread stops after its current pass.
            m_thr = null;
            if (listener != null) {
                final MessageListener l = listener;
                m_thr = new Thread(new Runnable() {
                    public void run() {
                        listen(l);
                    }
                }, "MessageListener[" + getID() + "]");
                // As a daemon thread, it does not keep the JVM alive.
                m_thr.setDaemon(true);
                m_thr.start();
            }
            state("messageListener", "" + listener);
        } finally {
            unlock();
        }
    }

    private void listen(MessageListener listener) {
        JMSUtils.addDaemon();
        Thread me = Thread.currentThread();
        try {
            // The loop runs while this thread is still the registered one and the consumer is
            // open; either change ends it at the next pass.
            while (m_thr == me && isOpen()) {
                // A false result is taken to mean nothing was delivered, so the thread sleeps one
                // poll interval before asking again.
                if (!m_session.handleMessage(m_consID, listener, this)) {
                    JMSUtils.sleep(MESSAGE_POLL);
                }
            }
        } catch (Throwable ex) {
            // An exception raised once the consumer is closed is dropped silently; only errors
            // while it is open are warned about.
            if (isOpen()) {
                JMSUtils.warn("listener " + this, ex);
            }
        } finally {
            JMSUtils.removeDaemon();
        }
    }

    public Message receive() throws JMSException {
        // A zero timeout means waiting with no limit, as receive(long) treats any value of zero or
        // less.
        return receive(0);
    }

    public Message receive(long timeout) throws JMSException {
        // A timeout of zero or less sets the deadline to Long.MAX_VALUE, so there is no limit; for
        // example, a timeout of 500 at time T gives end = T + 500.
        long end = timeout <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        while (true) {
            Message msg = receiveNoWait();
            if (msg != null) {
                return msg;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            // Sleeps the smaller of the time left and the poll interval; with 120 ms left and a
            // 1000 ms poll, it wakes after 120 ms for one last try.
            JMSUtils.sleep(Math.min(left, MESSAGE_POLL));
            // A close during the sleep ends the wait with null instead of polling a closed
            // consumer.
            if (!isOpen()) {
                return null;
            }
        }
    }

    public Message receiveNoWait() throws JMSException {
        lock("receive");
        try {
            // Synchronous receive is refused while a listener is set, so the two delivery paths
            // never run together through this method.
            if (m_listener != null) {
                throw new javax.jms.IllegalStateException(this + ": synchronous receive while a message listener is set");
            }
            return m_session.getOneMessage(m_consID);
        } finally {
            unlock();
        }
    }

    protected void localClose() throws JMSException {
        // Nulling m_thr stops the listener thread at its next loop check, before the server
        // consumer is closed.
        m_thr = null;
        m_listener = null;
        m_session.removeListener(getID());
        m_session.getServer().closeConsumer(m_consID);
    }

    /**
     * Poll interval in milliseconds, read once when the class loads; the cast requires the knob to
     * hold a Long.
     */
    private static final long MESSAGE_POLL = ((Long) Knobs.getKnob("oc4j.jms.messagePoll")).longValue();
}
