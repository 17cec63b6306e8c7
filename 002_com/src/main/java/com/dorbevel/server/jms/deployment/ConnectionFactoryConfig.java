/*
 * Holds one connection factory element as a map from attribute name to string value, filled either
 * from an XML node or from a map of settings. Only the names in ATTRIBUTES are kept and absent
 * ones are left out; writeXML writes them back in ATTRIBUTES order, with the xa- prefix when
 * transactional.
 */
package com.dorbevel.server.jms.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A connection factory element of jms.xml or of a resource mapping: location, host, port,
 * username, password and clientID attributes; transactional ones are the xa- elements.
 */
public class ConnectionFactoryConfig implements XMLizable {
    /**
     * This order is the order of attributes written by writeXML.
     */
    public static final String[] ATTRIBUTES = {"location", "host", "port", "username", "password", "clientID"};

    private final Map m_info = new HashMap();
    private final boolean m_transactional;

    public ConnectionFactoryConfig(Node node, boolean transactional) throws InstantiationException {
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            String v = XMLUtils.getNodeAttribute(node, ATTRIBUTES[i]);
            if (v != null) {
                m_info.put(ATTRIBUTES[i], v);
            }
        }
        m_transactional = transactional;
        check();
    }

    public ConnectionFactoryConfig(Map info, boolean transactional) throws InstantiationException {
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            Object v = info.get(ATTRIBUTES[i]);
            if (v != null) {
                // Values of any type are stored as their toString form.
                m_info.put(ATTRIBUTES[i], v.toString());
            }
        }
        m_transactional = transactional;
        check();
    }

    private void check() throws InstantiationException {
        String port = (String) m_info.get("port");
        if (port != null) {
            // The port string passes through XMLUtils.parseInt at construction; getPort later
            // reads the same string with Integer.parseInt.
            XMLUtils.parseInt("port", port);
        }
    }

    public String getLocation() {
        return (String) m_info.get("location");
    }

    public String getHost() {
        return (String) m_info.get("host");
    }

    public int getPort() {
        String port = (String) m_info.get("port");
        // Returns -1 when no port was given.
        return port == null ? -1 : Integer.parseInt(port);
    }

    public String getUsername() {
        return (String) m_info.get("username");
    }

    public String getPassword() {
        return (String) m_info.get("password");
    }

    public String getClientID() {
        return (String) m_info.get("clientID");
    }

    public boolean isTransactional() {
        return m_transactional;
    }

    /** The element name without the xa- prefix. */
    protected String getTag() {
        return "connection-factory";
    }

    public void writeXML(PrintWriter out, String indent) {
        // Example: transactional, host "h", port "9127" gives <xa-connection-factory host="h"
        // port="9127" />; values go through XMLUtils.encode.
        out.print(indent + "<" + (m_transactional ? "xa-" : "") + getTag());
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            String v = (String) m_info.get(ATTRIBUTES[i]);
            if (v != null) {
                out.print(" " + ATTRIBUTES[i] + "=\"" + XMLUtils.encode(v) + "\"");
            }
        }
        out.println(" />");
    }

    public String toString() {
        return getTag() + m_info;
    }
}
