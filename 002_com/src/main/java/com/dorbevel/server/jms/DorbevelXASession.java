package com.dorbevel.server.jms;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

/**
 * A session whose work is done in the global transaction it is enlisted in, through its
 * XAResource (the session itself).
 */
public class DorbevelXASession extends DorbevelSession implements XASession {
    DorbevelXASession(DorbevelConnection conn, int domain) throws JMSException {
        // Not locally transacted, and AUTO_ACKNOWLEDGE; the work is settled through the global
        // transaction reached by getXAResource.
        super(conn, false, Session.AUTO_ACKNOWLEDGE, true, domain);
    }

    public Session getSession() throws JMSException {
        return this;
    }

    public XAResource getXAResource() {
        return this;
    }
}
