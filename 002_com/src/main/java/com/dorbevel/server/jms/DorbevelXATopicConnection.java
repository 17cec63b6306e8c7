/*
 * A topic connection that passes true for its XA flag and hands out two kinds of XA session. Each
 * creator takes the connection lock, runs assertSession, builds the session and unlocks in
 * finally, so an exception from either step still releases the lock. createXASession gives a
 * DorbevelXASession with domain code 2; createXATopicSession gives a DorbevelXATopicSession.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

public final class DorbevelXATopicConnection extends DorbevelTopicConnection implements XATopicConnection {
    DorbevelXATopicConnection(InetAddress addr, int port, String user, String pass, String clientID) throws JMSException {
        super(addr, port, user, pass, clientID, true);
    }

    public final synchronized XASession createXASession() throws JMSException {
        lock("createXASession");
        try {
            assertSession();
            return new DorbevelXASession(this, 2);
        } finally {
            unlock();
        }
    }

    public synchronized XATopicSession createXATopicSession() throws JMSException {
        lock("createXATopicSession");
        try {
            assertSession();
            return new DorbevelXATopicSession(this);
        } finally {
            unlock();
        }
    }
}
