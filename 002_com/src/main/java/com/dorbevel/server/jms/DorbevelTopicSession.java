/*
 * A session for topics whose create methods forward to the generic DorbevelSession consumer and
 * producer factories and cast the result to the topic interface, so for a Topic those factories
 * must return TopicSubscriber and TopicPublisher objects. The constructor passes domain code 1,
 * and false where the XA session passes true.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class DorbevelTopicSession extends DorbevelSession implements TopicSession {
    DorbevelTopicSession(DorbevelTopicConnection conn, boolean transacted, int ackMode) throws JMSException {
        super(conn, transacted, ackMode, false, 1);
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
