/*
 * Reads and writes jms.xml. Queue and topic elements go into name-sorted maps, where a repeated
 * name is merged into the first entry. Connection factory elements go into three lists, and any
 * other element is passed to the parent class. The edit methods change these collections, mark the
 * config dirty and run validate, where they call it; sync stores the file and clears the mark.
 * validate requires every factory location to be present and unique, and no destination location
 * to repeat any factory or destination location. writeConfig rebuilds the XML from the
 * collections, and list returns the same text as a string.
 */
package com.dorbevel.server.jms;

import com.dorbevel.net.NetUtils;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.jms.deployment.ConnectionFactoryConfig;
import com.dorbevel.server.jms.deployment.QueueConnectionFactoryConfig;
import com.dorbevel.server.jms.deployment.TopicConnectionFactoryConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;

import org.w3c.dom.Node;

/**
 * jms.xml: a jms-server element with host and port attributes, queue and topic elements (name,
 * location, persistence-file, description), the connection factory elements (plain, queue- and
 * topic-, each also as xa-) and the usual log and user-manager elements.
 */
public class XMLJMSServerConfig extends XMLServerConfig implements JMSServerConfig {
    private List m_cfs = new ArrayList();
    private List m_qcfs = new ArrayList();
    private List m_tcfs = new ArrayList();
    private Map m_queues = new TreeMap();
    /**
     * TreeMaps keep queues and topics sorted by name, so writeConfig emits them in name order.
     */
    private Map m_topics = new TreeMap();
    /**
     * Set by server, addFactory, removeFactory and both edit forms of destination handling;
     * cleared by sync and reset.
     */
    private boolean m_dirty;

    public XMLJMSServerConfig(XMLServerConfig parent) {
        super(parent);
    }

    /** Unregisters the JMS resource MBeans (j2eeType=JMSResource) of this VM. */
    public static void removeAllJMSResourceMBeans() {
        try {
            MBeanServer server = Oc4jMBeanServerFactory.getMBeanServer();
            // Every matching MBean is unregistered. The first failure stops the loop and is
            // logged.
            Iterator i = server.queryNames(new ObjectName("*:j2eeType=JMSResource,*"), null).iterator();
            while (i.hasNext()) {
                server.unregisterMBean((ObjectName) i.next());
            }
        } catch (Exception ex) {
            JMSUtils.warn("removeAllJMSResourceMBeans", ex);
        }
    }

    protected void reset() {
        super.reset();
        // New collections are made rather than cleared, so lists and maps returned earlier by the
        // getters keep their old contents.
        m_cfs = new ArrayList();
        m_qcfs = new ArrayList();
        m_tcfs = new ArrayList();
        m_queues = new TreeMap();
        m_topics = new TreeMap();
        m_dirty = false;
    }

    protected synchronized int getDefaultPort() {
        return JMSServer.DEFAULT_PORT;
    }

    protected void parseDeploymentMainNode(Node node) throws InstantiationException {
        String name = node.getNodeName();
        // The xa- prefix is honoured only for the factory tags. For example,
        // xa-topic-connection-factory gives an xa topic factory, while xa-queue matches none of
        // the tests and is passed to the parent class.
        boolean xa = name.startsWith("xa-");
        String tag = xa ? name.substring(3) : name;
        if (name.equals("queue")) {
            addDestination(m_queues, new DorbevelQueue(node, getURL()));
        } else if (name.equals("topic")) {
            addDestination(m_topics, new DorbevelTopic(node, getURL()));
        } else if (tag.equals("connection-factory")) {
            m_cfs.add(new ConnectionFactoryConfig(node, xa));
        } else if (tag.equals("queue-connection-factory")) {
            m_qcfs.add(new QueueConnectionFactoryConfig(node, xa));
        } else if (tag.equals("topic-connection-factory")) {
            m_tcfs.add(new TopicConnectionFactoryConfig(node, xa));
        } else {
            super.parseDeploymentMainNode(node);
        }
    }

    /** A destination named twice gets all the locations. */
    private static void addDestination(Map map, DorbevelDestination d) throws InstantiationException {
        // The first destination with a name stays in the map, and later ones are merged into it.
        DorbevelDestination old = (DorbevelDestination) map.get(d.getName());
        if (old == null) {
            map.put(d.getName(), d);
        } else {
            old.merge(d);
        }
    }

    protected String getDTDPath() {
        return "META-INF/jms-server-9_04.dtd";
    }

    public void verifyDocumentType(String type) throws InstantiationException {
        if (!type.equals("jms-server")) {
            throw new InstantiationException(getName() + " contained a " + type + " file, not a jms-server file as expected");
        }
    }

    public void writeConfig(PrintWriter out) throws IOException {
        out.println("<?xml version=\"1.0\"?>");
        out.print("<jms-server");
        // host is written only when it differs from the zero address, and port only when it is not
        // negative.
        if (!getAddress().equals(NetUtils.ZERO_ADDRESS)) {
            out.print(" host=\"" + getAddress().getHostAddress() + "\"");
        }
        if (port >= 0) {
            out.print(" port=\"" + port + "\"");
        }
        out.println(">");
        for (Iterator i = m_queues.values().iterator(); i.hasNext();) {
            ((DorbevelDestination) i.next()).writeXML(out, "\t");
        }
        for (Iterator i = m_topics.values().iterator(); i.hasNext();) {
            ((DorbevelDestination) i.next()).writeXML(out, "\t");
        }
        // Elements are written in this order: queues, topics, plain factories, queue factories,
        // topic factories, then the parent class's elements.
        XMLUtils.writeAll(m_cfs, out, "\t");
        XMLUtils.writeAll(m_qcfs, out, "\t");
        XMLUtils.writeAll(m_tcfs, out, "\t");
        writeElements(out, "\t");
        out.println("</jms-server>");
    }

    public synchronized void validate() throws InstantiationException {
        // A single set covers factory and destination locations, so a destination may not reuse a
        // factory's location or another destination's location.
        Set locations = new HashSet();
        List all = new ArrayList(m_cfs);
        all.addAll(m_qcfs);
        all.addAll(m_tcfs);
        for (Iterator i = all.iterator(); i.hasNext();) {
            String loc = ((ConnectionFactoryConfig) i.next()).getLocation();
            // Factory locations must be present as well as unique. Destination locations are
            // checked only for repeats.
            if (JMSUtils.isNull(loc) || !locations.add(loc)) {
                throw new InstantiationException(this + ": connection factory location \"" + loc + "\" is missing or used twice");
            }
        }
        List dests = new ArrayList(m_queues.values());
        dests.addAll(m_topics.values());
        for (Iterator i = dests.iterator(); i.hasNext();) {
            DorbevelDestination d = (DorbevelDestination) i.next();
            for (Iterator j = d.getLocations().iterator(); j.hasNext();) {
                String loc = (String) j.next();
                if (!locations.add(loc)) {
                    throw new InstantiationException(this + ": location \"" + loc + "\" of " + d + " is used twice");
                }
            }
        }
    }

    public List getConnectionFactories() {
        return m_cfs;
    }

    public List getQueueConnectionFactories() {
        return m_qcfs;
    }

    public List getTopicConnectionFactories() {
        return m_tcfs;
    }

    public Map getQueueMappings() {
        return m_queues;
    }

    public Map getTopicMappings() {
        return m_topics;
    }

    public synchronized boolean isDirty() {
        return m_dirty;
    }

    public synchronized void sync() throws IOException {
        store();
        // If store throws, m_dirty stays set.
        m_dirty = false;
    }

    public synchronized String list() throws IOException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The same text writeConfig produces, captured as a string.
        writeConfig(pw);
        pw.flush();
        return sw.toString();
    }

    public synchronized void server(String host, String port) throws InstantiationException {
        if (!JMSUtils.isNull(host)) {
            setAddress(JMSUtils.toAddress(host));
        }
        if (!JMSUtils.isNull(port)) {
            // checkPort is given the current port along with the new text.
            setPort(JMSUtils.checkPort(port, getPort()));
        }
        // Marked dirty even when neither host nor port was given.
        m_dirty = true;
    }

    public synchronized void addFactory(int domain, Map info) throws InstantiationException {
        // String.valueOf turns a missing xa entry into "null", so the factory is not XA unless the
        // value equals true, ignoring case.
        boolean xa = "true".equalsIgnoreCase(String.valueOf(info.get("xa")));
        // Domain 0 is a queue factory and 1 a topic factory; any other value makes a plain one.
        if (domain == 0) {
            m_qcfs.add(new QueueConnectionFactoryConfig(info, xa));
        } else if (domain == 1) {
            m_tcfs.add(new TopicConnectionFactoryConfig(info, xa));
        } else {
            m_cfs.add(new ConnectionFactoryConfig(info, xa));
        }
        m_dirty = true;
        // Validation runs after the factory is added and the config marked dirty. A validation
        // failure leaves both in place.
        validate();
    }

    public synchronized void removeFactory(String location) throws InstantiationException {
        // Plain, queue and topic factories are searched in that order. Only the first factory at
        // the location is removed.
        List[] lists = {m_cfs, m_qcfs, m_tcfs};
        for (int l = 0; l < lists.length; l++) {
            for (Iterator i = lists[l].iterator(); i.hasNext();) {
                if (((ConnectionFactoryConfig) i.next()).getLocation().equals(location)) {
                    i.remove();
                    m_dirty = true;
                    return;
                }
            }
        }
        throw new InstantiationException(this + ": no connection factory at " + location);
    }

    public synchronized void addDestination(boolean isQ, Map info) throws InstantiationException {
        if (isQ) {
            addDestination(m_queues, new DorbevelQueue(info, getURL()));
        } else {
            addDestination(m_topics, new DorbevelTopic(info, getURL()));
        }
        m_dirty = true;
        validate();
    }

    public synchronized void removeDestination(String name) throws InstantiationException {
        // Queues are checked first. Topics are searched only when no queue has the name, so a name
        // used by both removes just the queue.
        if (m_queues.remove(name) == null && m_topics.remove(name) == null) {
            throw new InstantiationException(this + ": no destination named " + name);
        }
        m_dirty = true;
    }

    public String toString() {
        return "jms-server config " + getURL();
    }
}
