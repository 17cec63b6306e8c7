/*
 * A connection that passes true for its XA flag to DorbevelConnection and hands out
 * DorbevelXASession objects carrying the connection's own domain code. createXASession holds the
 * connection lock around the session check and the construction, and releases it in finally even
 * if either step throws.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XASession;

public class DorbevelXAConnection extends DorbevelConnection implements XAConnection {
    DorbevelXAConnection(InetAddress addr, int port, String user, String pass, String clientID, int domain) throws JMSException {
        super(addr, port, user, pass, clientID, true, domain);
    }

    public final synchronized XASession createXASession() throws JMSException {
        lock("createXASession");
        try {
            assertSession();
            return new DorbevelXASession(this, getDomain());
        } finally {
            unlock();
        }
    }
}
