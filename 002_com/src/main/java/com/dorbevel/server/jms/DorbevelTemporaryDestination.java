/*
 * A named temporary destination that records the id of the connection that created it. A static
 * map from connection id to connection is filled by the constructor that takes a connection and
 * emptied one id at a time by purgeConnection, and delete relies on it to reach the server.
 * Equality and hashing use only the name, so two instances with the same name are equal whatever
 * their connection or domain.
 */
package com.dorbevel.server.jms;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * A destination that lives as long as the connection that created it; only that connection may
 * delete it.
 */
public abstract class DorbevelTemporaryDestination implements Serializable, Destination, JMSDomain {
    /** Live connections of this VM that own temporary destinations, by connection id. */
    private static final Map s_conns = new HashMap();

    private final String m_name;
    private final String m_connID;
    private final int m_domain;

    /**
     * This constructor takes only the id and registers nothing, so delete succeeds only if the id
     * was put in the map some other way.
     */
    DorbevelTemporaryDestination(String name, String connID, int domain) {
        m_name = name;
        m_connID = connID;
        m_domain = domain;
    }

    DorbevelTemporaryDestination(String name, DorbevelConnection conn, int domain) {
        this(name, conn.getID(), domain);
        synchronized (s_conns) {
            s_conns.put(m_connID, conn);
        }
    }

    static void purgeConnection(String connID) {
        synchronized (s_conns) {
            s_conns.remove(connID);
        }
    }

    final String getName() {
        return m_name;
    }

    final String getConnectionID() {
        return m_connID;
    }

    public final int getDomain() {
        return m_domain;
    }

    public final boolean isXA() {
        return false;
    }

    public void delete() throws JMSException {
        DorbevelConnection conn;
        synchronized (s_conns) {
            // The lookup happens under the map's lock, while the server call below runs outside
            // it.
            conn = (DorbevelConnection) s_conns.get(m_connID);
        }
        if (conn == null) {
            throw new javax.jms.IllegalStateException(this + ": its connection is closed or not in this VM");
        }
        // The temporary is deleted by name through the owning connection's server.
        conn.getServer().deleteTemporary(m_name);
    }

    public boolean equals(Object o) {
        return o instanceof DorbevelTemporaryDestination && ((DorbevelTemporaryDestination) o).m_name.equals(m_name);
    }

    public int hashCode() {
        return m_name.hashCode();
    }

    public String toString() {
        return JMSUtils.pp(this) + "[" + m_name + "]";
    }

    static final long serialVersionUID = -2771049617418330127L;
}
