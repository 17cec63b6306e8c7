package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Browses the messages waiting in a durable subscription.
 */
public class DorbevelTopicBrowser extends DorbevelMessageBrowser {
    /**
     * Browses the named durable subscription of topic t, filtered by selector.
     */
    DorbevelTopicBrowser(DorbevelSession session, Topic t, String name, String selector) throws JMSException {
        super(session, t, name, selector);
    }
}
