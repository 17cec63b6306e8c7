/*
 * A temporary destination that also acts as a JMS TemporaryQueue. Both constructors pass straight
 * to DorbevelTemporaryDestination, one with a connection ID string and one with a connection
 * object, and getQueueName reports the inherited name.
 */
package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

public final class DorbevelTemporaryQueue extends DorbevelTemporaryDestination implements TemporaryQueue {
    DorbevelTemporaryQueue(String name, String connID, int domain) {
        super(name, connID, domain);
    }

    DorbevelTemporaryQueue(String name, DorbevelConnection conn, int domain) {
        super(name, conn, domain);
    }

    public String getQueueName() throws JMSException {
        return getName();
    }

    static final long serialVersionUID = 3207146279137430545L;
}
