/*
 * A consumer built with a subscription name and domain code 1; all of its behavior comes from
 * DorbevelMessageConsumer.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * A durable subscriber.
 */
public class DorbevelTopicSubscriber extends DorbevelMessageConsumer {
    DorbevelTopicSubscriber(DorbevelSession session, Topic t, String name, String selector, boolean noLocal) throws JMSException {
        super(session, t, name, selector, noLocal, 1);
    }
}
