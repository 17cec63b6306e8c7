/*
 * A temporary destination that also acts as a JMS TemporaryTopic. Both constructors pass straight
 * to DorbevelTemporaryDestination, one with a connection ID string and one with a connection
 * object, and getTopicName reports the inherited name.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

public final class DorbevelTemporaryTopic extends DorbevelTemporaryDestination implements TemporaryTopic {
    DorbevelTemporaryTopic(String name, String connID, int domain) {
        super(name, connID, domain);
    }

    DorbevelTemporaryTopic(String name, DorbevelConnection conn, int domain) {
        super(name, conn, domain);
    }

    public String getTopicName() throws JMSException {
        return getName();
    }

    static final long serialVersionUID = -6598931240812467271L;
}
