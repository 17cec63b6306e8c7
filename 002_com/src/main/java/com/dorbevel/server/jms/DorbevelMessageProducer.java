/*
 * Sends messages either to a destination fixed at creation or, when created with none, to a
 * destination given in each call. Every queue send and topic publish variant funnels into doSend,
 * which validates the destination and its domain between lock and unlock and then hands the
 * message to the session. The delivery mode, priority and time to live set here are the defaults
 * used by the overloads that do not take them. The two disable flags are passed along with every
 * send.
 */
package com.dorbevel.server.jms;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class DorbevelMessageProducer extends JMSObject implements MessageProducer, QueueSender, TopicPublisher {
    private final DorbevelSession m_session;
    private final Destination m_dest;
    /**
     * Domain given at creation; every send compares the target's queue-or-topic code against it.
     */
    private final int m_domain;
    /**
     * The defaults are persistent delivery with the JMS default priority and default time to live.
     */
    private int m_deliveryMode = DeliveryMode.PERSISTENT;
    private int m_priority = Message.DEFAULT_PRIORITY;
    private long m_ttl = Message.DEFAULT_TIME_TO_LIVE;
    private boolean m_noMsgID;
    private boolean m_noTimestamp;

    DorbevelMessageProducer(DorbevelSession session, Destination dest, int domain) throws JMSException {
        super("MessageProducer", session);
        DorbevelDestination.checkDestination(dest);
        m_session = session;
        m_dest = dest;
        m_domain = domain;
        session.attach(this);
        state("destination", "" + dest);
    }

    public String toString() {
        return "MessageProducer[" + getID() + "," + m_dest + "]";
    }

    public synchronized void setDisableMessageID(boolean v) throws JMSException {
        lock("setDisableMessageID");
        try {
            m_noMsgID = v;
        } finally {
            unlock();
        }
    }

    public synchronized boolean getDisableMessageID() throws JMSException {
        return m_noMsgID;
    }

    public synchronized void setDisableMessageTimestamp(boolean v) throws JMSException {
        lock("setDisableMessageTimestamp");
        try {
            m_noTimestamp = v;
        } finally {
            unlock();
        }
    }

    public synchronized boolean getDisableMessageTimestamp() throws JMSException {
        return m_noTimestamp;
    }

    public synchronized void setDeliveryMode(int mode) throws JMSException {
        // Only the two JMS delivery modes are accepted; any other int throws and leaves the
        // current mode unchanged.
        if (mode != DeliveryMode.PERSISTENT && mode != DeliveryMode.NON_PERSISTENT) {
            throw new JMSException(this + ": invalid delivery mode " + mode);
        }
        m_deliveryMode = mode;
    }

    public synchronized int getDeliveryMode() throws JMSException {
        return m_deliveryMode;
    }

    public synchronized void setPriority(int priority) throws JMSException {
        // Priority must be within 0 to 9 inclusive; for example, 10 or -1 throws and keeps the
        // previous value.
        if (priority < 0 || priority > 9) {
            throw new JMSException(this + ": invalid priority " + priority);
        }
        m_priority = priority;
    }

    public synchronized int getPriority() throws JMSException {
        return m_priority;
    }

    public synchronized void setTimeToLive(long ttl) throws JMSException {
        // Any value is stored as given, with no range check.
        m_ttl = ttl;
    }

    public synchronized long getTimeToLive() throws JMSException {
        return m_ttl;
    }

    public Destination getDestination() throws JMSException {
        return m_dest;
    }

    public Queue getQueue() throws JMSException {
        // This casts the stored destination, so it throws ClassCastException for a topic producer
        // and returns null for a producer created without a destination.
        return (Queue) m_dest;
    }

    public Topic getTopic() throws JMSException {
        return (Topic) m_dest;
    }

    public void send(Message msg) throws JMSException {
        // The current defaults are read at call time, so a later setPriority affects only later
        // sends.
        send(msg, m_deliveryMode, m_priority, m_ttl);
    }

    public void send(Message msg, int deliveryMode, int priority, long ttl) throws JMSException {
        // A producer created without a destination needs one in the call, so these overloads
        // refuse with an unchecked exception.
        if (m_dest == null) {
            throw new UnsupportedOperationException(this + ": no destination, use send(Destination, Message)");
        }
        doSend(m_dest, msg, deliveryMode, priority, ttl);
    }

    public void send(Destination dest, Message msg) throws JMSException {
        send(dest, msg, m_deliveryMode, m_priority, m_ttl);
    }

    public void send(Destination dest, Message msg, int deliveryMode, int priority, long ttl) throws JMSException {
        // This is the opposite rule: a producer bound at creation cannot be given another
        // destination per call.
        if (m_dest != null) {
            throw new UnsupportedOperationException(this + ": the destination was given when the producer was created");
        }
        doSend(dest, msg, deliveryMode, priority, ttl);
    }

    public void send(Queue q, Message msg) throws JMSException {
        // The cast selects the Destination overload, so queue sends follow the same unbound-only
        // rule.
        send((Destination) q, msg);
    }

    public void send(Queue q, Message msg, int deliveryMode, int priority, long ttl) throws JMSException {
        send((Destination) q, msg, deliveryMode, priority, ttl);
    }

    public void publish(Message msg) throws JMSException {
        // Publishing is the same operation as sending, with identical checks.
        send(msg);
    }

    public void publish(Message msg, int deliveryMode, int priority, long ttl) throws JMSException {
        send(msg, deliveryMode, priority, ttl);
    }

    public void publish(Topic t, Message msg) throws JMSException {
        send((Destination) t, msg);
    }

    public void publish(Topic t, Message msg, int deliveryMode, int priority, long ttl) throws JMSException {
        send((Destination) t, msg, deliveryMode, priority, ttl);
    }

    private void doSend(Destination dest, Message msg, int deliveryMode, int priority, long ttl) throws JMSException {
        lock("send");
        try {
            // A bound producer always passes its non-null m_dest here, so this check catches only
            // a null given to an unbound producer.
            if (dest == null) {
                throw new InvalidDestinationException(this + ": null destination");
            }
            DorbevelDestination.checkDestination(dest);
            // Code 0 marks a queue and 1 a topic, and the code is compared with the domain given
            // at creation.
            JMSUtils.assertDomain(this, JMSUtils.isQ(dest) ? 0 : 1, m_domain);
            // The session receives the per-call mode, priority and time to live together with the
            // producer's two disable flags.
            m_session.send(this, dest, msg, deliveryMode, priority, ttl, m_noMsgID, m_noTimestamp);
        } finally {
            unlock();
        }
    }
}
