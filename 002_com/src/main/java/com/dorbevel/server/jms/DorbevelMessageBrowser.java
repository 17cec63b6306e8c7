/*
 * Lets a client look at the messages held for a destination without consuming them. The
 * constructor validates the destination and the selector, then attaches the browser to its
 * session. Each getEnumeration call asks the session's server for a fresh list of the matching
 * messages and wraps it as an Enumeration.
 */
package com.dorbevel.server.jms;

import java.util.Collections;
import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * Lists the messages of a queue, or of a durable subscription of a topic, without consuming them.
 */
public class DorbevelMessageBrowser extends JMSObject implements QueueBrowser {
    private final DorbevelSession m_session;
    private final Destination m_dest;
    private final String m_name;
    private final String m_selector;

    DorbevelMessageBrowser(DorbevelSession session, Destination dest, String name, String selector) throws JMSException {
        super("MessageBrowser", session);
        DorbevelDestination.checkDestination(dest);
        // The returned selector is discarded, so the call only makes the selector get parsed when
        // the browser is created rather than on the first browse.
        MessageSelector.getSelector(selector);
        m_session = session;
        m_dest = dest;
        m_name = name;
        m_selector = selector;
        session.attach(this);
    }

    public String toString() {
        return "MessageBrowser[" + getID() + "," + m_dest + "]";
    }

    public Queue getQueue() throws JMSException {
        // For a topic destination this returns null instead of failing on the cast.
        return JMSUtils.isQ(m_dest) ? (Queue) m_dest : null;
    }

    public String getMessageSelector() throws JMSException {
        return m_selector;
    }

    public Enumeration getEnumeration() throws JMSException {
        lock("getEnumeration");
        try {
            // The list is fetched anew on every call, so it reflects the server at that moment;
            // m_name is the subscription name and is null when built through DorbevelQueueBrowser.
            return Collections.enumeration(m_session.getServer().listMessages(JMSUtils.getName(m_dest), m_selector, "", m_name));
        } finally {
            unlock();
        }
    }
}
