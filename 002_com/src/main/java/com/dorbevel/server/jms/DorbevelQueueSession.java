/*
 * A queue-typed session that passes the fixed values false and 0 to the base session. Its receiver
 * and sender factories call the generic consumer and producer factories and cast the results.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

public class DorbevelQueueSession extends DorbevelSession implements QueueSession {
    DorbevelQueueSession(DorbevelQueueConnection conn, boolean transacted, int ackMode) throws JMSException {
        super(conn, transacted, ackMode, false, 0);
    }

    public QueueReceiver createReceiver(Queue q) throws JMSException {
        // The cast holds because DorbevelMessageConsumer implements QueueReceiver.
        return (QueueReceiver) createConsumer(q);
    }

    public QueueReceiver createReceiver(Queue q, String selector) throws JMSException {
        return (QueueReceiver) createConsumer(q, selector);
    }

    public QueueSender createSender(Queue q) throws JMSException {
        // The cast holds because DorbevelMessageProducer implements QueueSender.
        return (QueueSender) createProducer(q);
    }
}
