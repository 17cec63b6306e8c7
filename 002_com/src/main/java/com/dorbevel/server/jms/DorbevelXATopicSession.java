/*
 * An XA session in domain 1 that also serves as its own TopicSession, so getTopicSession returns
 * this. Each subscriber or publisher method forwards to the generic createConsumer or
 * createProducer and casts the result, so for a Topic those methods must yield TopicSubscriber and
 * TopicPublisher objects.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XATopicSession;

public class DorbevelXATopicSession extends DorbevelXASession implements XATopicSession, TopicSession {
    DorbevelXATopicSession(DorbevelTopicConnection conn) throws JMSException {
        super(conn, 1);
    }

    public TopicSession getTopicSession() throws JMSException {
        return this;
    }

    public TopicSubscriber createSubscriber(Topic t) throws JMSException {
        return (TopicSubscriber) createConsumer(t);
    }

    public TopicSubscriber createSubscriber(Topic t, String selector, boolean noLocal) throws JMSException {
        return (TopicSubscriber) createConsumer(t, selector, noLocal);
    }

    public TopicPublisher createPublisher(Topic t) throws JMSException {
        return (TopicPublisher) createProducer(t);
    }
}
