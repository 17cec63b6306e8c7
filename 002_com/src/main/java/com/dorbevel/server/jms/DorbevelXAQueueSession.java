/*
 * An XA session in domain 0 that also serves as its own QueueSession, so getQueueSession returns
 * this. Each receiver or sender method forwards to the generic createConsumer or createProducer
 * and casts the result, so for a Queue those methods must yield QueueReceiver and QueueSender
 * objects.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.XAQueueSession;

public class DorbevelXAQueueSession extends DorbevelXASession implements XAQueueSession, QueueSession {
    DorbevelXAQueueSession(DorbevelQueueConnection conn) throws JMSException {
        super(conn, 0);
    }

    public QueueSession getQueueSession() throws JMSException {
        return this;
    }

    public QueueReceiver createReceiver(Queue q) throws JMSException {
        return (QueueReceiver) createConsumer(q);
    }

    public QueueReceiver createReceiver(Queue q, String selector) throws JMSException {
        return (QueueReceiver) createConsumer(q, selector);
    }

    public QueueSender createSender(Queue q) throws JMSException {
        return (QueueSender) createProducer(q);
    }
}
