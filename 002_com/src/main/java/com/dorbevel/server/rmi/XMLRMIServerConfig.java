/*
 * Reads and writes the RMI server's rmi.xml settings on top of the general XML server
 * configuration. The parse methods handle the attributes and child elements this file adds and
 * hand every other name to the superclass. Their results are kept in fields that the
 * RMIServerConfig getters return. writeConfig writes the same settings back as XML, leaving out
 * values that are still at their defaults. reset clears every instance field before a new parse,
 * but islandId is static and is shared by all instances.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * rmi.xml: an rmi-server element with host, port, serialize-calls, server-connection-timeout and
 * island-id attributes; server children (remote servers), a cluster child, an access-mask and the
 * usual log and user-manager elements.
 */
public class XMLRMIServerConfig extends XMLServerConfig implements RMIServerConfig {
    /** Island this server belongs to, sent with cluster availability lookups. */
    public static String islandId;

    /**
     * One RMIServerInfo per server element, in document order; getNodes returns this live list
     * itself.
     */
    protected List nodes = new ArrayList();
    protected AccessRegionSet accessRegionSet;
    /**
     * Zero when the attribute is absent; writeConfig leaves the attribute out unless the value is
     * positive.
     */
    protected int serverConnectionTimeout;
    protected boolean serializeCalls;
    /**
     * Set only by a cluster element; the cluster address, port and id below keep their reset
     * values otherwise.
     */
    protected boolean clustered;
    protected InetAddress clusterAddress;
    protected int clusterPort;
    protected long clusterID;
    protected String clusterUsername;
    protected String clusterPassword;

    public XMLRMIServerConfig(XMLServerConfig parent, XMLServerConfig parentUserManager) {
        super(parent, parentUserManager);
    }

    /**
     * Restores the values a document without these elements or attributes would produce. islandId
     * is not touched, so it keeps the last parsed value.
     */
    protected void reset() {
        super.reset();
        nodes = new ArrayList();
        accessRegionSet = null;
        serverConnectionTimeout = 0;
        serializeCalls = false;
        clustered = false;
        clusterAddress = null;
        clusterPort = 0;
        clusterID = 0;
        clusterUsername = null;
        clusterPassword = null;
    }

    protected synchronized int getDefaultPort() {
        return RMIServer.DEFAULT_PORT;
    }

    /**
     * Root attributes this class does not handle, such as the port, go to the superclass.
     */
    protected void parseDeploymentRootNodeValue(String name, String value) throws InstantiationException {
        if (name.equals("serialize-calls")) {
            serializeCalls = XMLUtils.parseBoolean(name, value);
        } else if (name.equals("server-connection-timeout")) {
            serverConnectionTimeout = XMLUtils.parseInt(name, value);
        } else if (name.equals("island-id")) {
            // Stored in the static field, so the last document parsed sets the island for every
            // instance.
            islandId = value;
        } else {
            super.parseDeploymentRootNodeValue(name, value);
        }
    }

    protected void parseDeploymentMainNode(Node node) throws InstantiationException {
        String name = node.getNodeName();
        if (name.equals("server")) {
            RMIServerInfo info = new RMIServerInfo();
            // A missing host attribute means the local host.
            info.address = getHost(node, "host");
            String port = XMLUtils.getNodeAttribute(node, "port");
            // Without a port attribute, the RMIServerInfo default RMIServer.DEFAULT_PORT is kept.
            if (port != null) {
                info.port = XMLUtils.parseInt("port", port);
            }
            info.username = XMLUtils.getNodeAttribute(node, "username");
            info.password = XMLUtils.getNodeAttribute(node, "password");
            info.application = XMLUtils.getNodeAttribute(node, "application");
            info.httpTunnelPath = XMLUtils.getNodeAttribute(node, "http-tunnel-path");
            // Only a case-insensitive "true" enables secure; a missing or any other value leaves
            // it false.
            info.secure = "true".equalsIgnoreCase(XMLUtils.getNodeAttribute(node, "secure"));
            nodes.add(info);
        } else if (name.equals("cluster")) {
            clustered = true;
            clusterAddress = getHost(node, "host");
            String port = XMLUtils.getNodeAttribute(node, "port");
            // A missing cluster port or id becomes 0 rather than an error.
            clusterPort = port == null ? 0 : XMLUtils.parseInt("port", port);
            String id = XMLUtils.getNodeAttribute(node, "id");
            clusterID = id == null ? 0 : XMLUtils.parseLong("id", id);
            clusterUsername = XMLUtils.getNodeAttribute(node, "username");
            clusterPassword = XMLUtils.getNodeAttribute(node, "password");
        } else if (name.equals("access-mask")) {
            try {
                accessRegionSet = AccessRegionSet.getSet(node);
            } catch (Exception e) {
                // Any failure while building the access mask becomes an InstantiationException
                // that carries only the original message.
                throw new InstantiationException("Error initializing AccessRegionSet: " + e.getMessage());
            }
        } else {
            super.parseDeploymentMainNode(node);
        }
    }

    private static InetAddress getHost(Node node, String attribute) throws InstantiationException {
        String host = XMLUtils.getNodeAttribute(node, attribute);
        try {
            // An unresolvable name fails the whole parse with an InstantiationException that names
            // the host.
            return host == null ? InetAddress.getLocalHost() : InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new InstantiationException("Illegal/unknown hostname: " + host);
        }
    }

    protected String getDTDPath() {
        return "META-INF/rmi-server-9_04.dtd";
    }

    public void verifyDocumentType(String type) throws InstantiationException {
        // The root element must be rmi-server; any other document type is rejected with the name
        // of this configuration.
        if (!type.equals("rmi-server")) {
            throw new InstantiationException(getName() + " contained a " + type + " file, not an rmi-server file as expected");
        }
    }

    public void writeConfig(PrintWriter out) throws IOException {
        out.println("<?xml version=\"1.0\"?>");
        out.print("<rmi-server");
        // A negative port is left out, as are serialize-calls when false and the timeout when 0.
        if (port >= 0) {
            out.print(" port=\"" + port + "\"");
        }
        if (serializeCalls) {
            out.print(" serialize-calls=\"true\"");
        }
        if (serverConnectionTimeout > 0) {
            out.print(" server-connection-timeout=\"" + serverConnectionTimeout + "\"");
        }
        writeAttribute(out, "island-id", islandId);
        out.println(">");
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            RMIServerInfo info = (RMIServerInfo) i.next();
            // The host is written as the resolved host name, and the port is always written, even
            // when it is the default.
            out.print("\t<server host=\"" + info.address.getHostName() + "\" port=\"" + info.port + "\"");
            writeAttribute(out, "username", info.username);
            writeAttribute(out, "password", info.password);
            writeAttribute(out, "application", info.application);
            writeAttribute(out, "http-tunnel-path", info.httpTunnelPath);
            out.println(info.secure ? " secure=\"true\" />" : " />");
        }
        if (clustered) {
            // The cluster host is written as a numeric address rather than a name; username and
            // password are left out when null.
            out.print("\t<cluster host=\"" + clusterAddress.getHostAddress() + "\" port=\"" + clusterPort + "\" id=\"" + clusterID + "\"");
            writeAttribute(out, "username", clusterUsername);
            writeAttribute(out, "password", clusterPassword);
            out.println(" />");
        }
        if (accessRegionSet != null) {
            accessRegionSet.writeXML(out, "\t");
        }
        // The log and user-manager elements of the superclass come last, before the closing tag.
        writeElements(out, "\t");
        out.println("</rmi-server>");
    }

    private static void writeAttribute(PrintWriter out, String name, String value) {
        // Null values are left out entirely, and other values are XML-encoded, so quotes and
        // ampersands in them cannot break the attribute.
        if (value != null) {
            out.print(" " + name + "=\"" + XMLUtils.encode(value) + "\"");
        }
    }

    public List getNodes() {
        return nodes;
    }

    public AccessRegionSet getAccessRegionSet() {
        return accessRegionSet;
    }

    public int getServerConnectionTimeout() {
        return serverConnectionTimeout;
    }

    public boolean getSerializeCalls() {
        return serializeCalls;
    }

    public boolean isClustered() {
        return clustered;
    }

    public InetAddress getClusterAddress() {
        return clusterAddress;
    }

    public int getClusterPort() {
        return clusterPort;
    }

    public long getClusterID() {
        return clusterID;
    }

    public String getClusterUsername() {
        return clusterUsername;
    }

    public String getClusterPassword() {
        return clusterPassword;
    }
}
