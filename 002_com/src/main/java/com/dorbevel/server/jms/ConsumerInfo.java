/*
 * Describes one message consumer as the server tracks it, and keeps a process-wide registry of
 * durable subscriptions. matches decides whether a message is delivered to this consumer. The
 * static methods add, find, list and remove durable entries in one shared map, and each of them
 * locks on that map. Activation state and the connection ID are transient, so a consumer restored
 * by deserialization and passed to loadConsumers starts out inactive.
 */
package com.dorbevel.server.jms;

import com.dorbevel.xml.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.InvalidSelectorException;

/**
 * A consumer as the server sees it: its destination, selector and, for a durable subscription,
 * client ID and name. Durable subscriptions are also kept in a registry by client ID and name.
 */
public final class ConsumerInfo implements Serializable {
    /**
     * Keyed by key(clientID, name); adding a second entry with the same key replaces the first.
     */
    private static final Map s_durables = new HashMap();

    private final String m_dest;
    private final MessageSelector m_selector;
    private final String m_clientID;
    private final String m_name;
    private final boolean m_noLocal;
    /**
     * isActive treats zero as inactive, so activate must be given a nonzero id to mark the
     * consumer active; deactivate resets only this field and leaves m_connID set.
     */
    private transient int m_active;
    private transient String m_connID;

    ConsumerInfo(String dest, String selector, String clientID, String name, boolean noLocal) throws InvalidSelectorException {
        m_dest = dest;
        m_selector = MessageSelector.getSelector(selector);
        m_clientID = JMSUtils.fold(clientID);
        m_name = name;
        m_noLocal = noLocal;
    }

    String getDestination() {
        return m_dest;
    }

    public MessageSelector getSelector() {
        return m_selector;
    }

    public String getClientID() {
        return m_clientID;
    }

    public String getName() {
        return m_name;
    }

    public boolean isNoLocal() {
        return m_noLocal;
    }

    public boolean isDurable() {
        return m_name != null;
    }

    boolean isActive() {
        return m_active != 0;
    }

    String getConnectionID() {
        return m_connID;
    }

    void activate(int id, String connID) {
        m_active = id;
        m_connID = connID;
    }

    void deactivate() {
        m_active = 0;
    }

    /** Whether this consumer takes the message: its selector selects it and noLocal does not refuse it. */
    boolean matches(DorbevelMessage msg) {
        // noLocal rejects a message only once a connection ID has been recorded through activate;
        // a consumer that was never activated lets its own connection's messages through to the
        // selector.
        if (m_noLocal && m_connID != null && m_connID.equals(msg.getConnectionID())) {
            return false;
        }
        return m_selector.matches(msg);
    }

    /** Same subscription settings, so an inactive durable subscription can be taken over. */
    boolean sameAs(String dest, String selector, boolean noLocal) throws InvalidSelectorException {
        // The given string is parsed by MessageSelector.getSelector before the comparison, so an
        // invalid selector throws InvalidSelectorException here.
        return m_dest.equals(dest) && m_noLocal == noLocal && m_selector.equals(MessageSelector.getSelector(selector));
    }

    public String toString() {
        return "Consumer[" + m_dest + (isDurable() ? "," + m_clientID + "/" + m_name : "") + "," + m_selector + "]";
    }

    public String toXML() {
        return "<durable-subscription client-id=\"" + XMLUtils.encode(m_clientID) + "\" name=\"" + XMLUtils.encode(m_name)
            + "\" topic=\"" + XMLUtils.encode(m_dest) + "\" selector=\"" + XMLUtils.encode(JMSUtils.fold(m_selector.getSelectorString()))
            + "\" no-local=\"" + m_noLocal + "\" />";
    }

    private static String key(String clientID, String name) {
        // The key is the client ID passed through JMSUtils.fold, then a slash, then the
        // subscription name; for example client ID c and name s give fold(c) + "/s".
        return JMSUtils.fold(clientID) + "/" + name;
    }

    static void loadConsumers(List l) {
        for (Iterator i = l.iterator(); i.hasNext();) {
            addDurable((ConsumerInfo) i.next());
        }
    }

    static ConsumerInfo findDurable(String clientID, String name) {
        synchronized (s_durables) {
            return (ConsumerInfo) s_durables.get(key(clientID, name));
        }
    }

    static void addDurable(ConsumerInfo c) {
        synchronized (s_durables) {
            s_durables.put(key(c.m_clientID, c.m_name), c);
        }
    }

    static void removeDurable(ConsumerInfo c) {
        synchronized (s_durables) {
            s_durables.remove(key(c.m_clientID, c.m_name));
        }
    }

    static List listDurables() {
        synchronized (s_durables) {
            // Returns a copy taken under the lock, so callers may iterate over it while other
            // threads change the registry.
            return new ArrayList(s_durables.values());
        }
    }

    static void clearDurables() {
        synchronized (s_durables) {
            s_durables.clear();
        }
    }

    static final long serialVersionUID = 1186931201239312356L;
}
