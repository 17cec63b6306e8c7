/*
 * Describes a mail session resource bound at a location: a username and password plus a Properties
 * set that is handed to JavaMail when getSession builds a Session. The Node constructor fills
 * these from a <mail-session> element's attributes and its smtp-host, description and property
 * children, and writeXML writes the same shape back, which getXMLDescriptor renders as a string.
 * Property changes made through setProperty and remove notify listeners, and clone copies the
 * properties so that a copy can be edited apart from the original.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.mail.PresetAuthenticator;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.PropertyContainer;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import oracle.oc4j.admin.management.callbackinterfaces.JavaMailResourceCallBackIf;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MailSessionInfo
        extends AbstractDescribable
        implements XMLizable, Serializable, PropertyContainer, Cloneable, JavaMailResourceCallBackIf {
    public static final long serialVersionUID = 4676534322L;
    private String location;
    private String username;
    private String password;
    /**
     * Passed straight to Session.getInstance; its mail.smtp.host key doubles as the smtp-host
     * attribute in the XML form.
     */
    private Properties properties = new Properties();

    public MailSessionInfo(String location,
                           Properties properties) {
        this.location = location;
        // The given Properties object is kept as is, not copied, so later changes by the caller
        // show up in sessions built from this object.
        this.properties = properties;
    }

    public MailSessionInfo(Node node) {
        this.location = XMLUtils.getNodeAttribute(node, "location");

        String smtpHost = XMLUtils.getNodeAttribute(node, "smtp-host");

        this.username = XMLUtils.getNodeAttribute(node, "username");
        this.password = XMLUtils.getNodeAttribute(node, "password");

        // The attribute is applied before the children are read, so an <smtp-host> child below
        // overrides it.
        if (smtpHost != null) {
            properties.setProperty("mail.smtp.host", smtpHost);
        }

        NodeList children = node.getChildNodes();

        if (children != null) {
            for (int i = 0; i < children.getLength(); i++) {
                Node currentNode = children.item(i);
                String currentName = currentNode.getNodeName();

                if (currentName.equals("smtp-host")) {
                    properties.setProperty("mail.smtp.host",
                            XMLUtils.getStringValue(currentNode));
                    continue;
                }

                if (currentName.equals("description")) {
                    setDescription(XMLUtils.getStringValue(currentNode));
                    continue;
                }

                // A property element without a name attribute is dropped, and child elements with
                // names not handled here are ignored.
                if (currentName.equals("property")) {
                    String key = XMLUtils.getNodeAttribute(currentNode, "name");

                    if (key != null) {
                        properties.put(key, XMLUtils.getNodeAttribute(currentNode, "value"));
                    }

                    continue;
                }
            }
        }
    }

    public String getLocation() {
        return location;
    }

    public Session getSession() {
        Authenticator au = null;

        // An authenticator is attached only when a username is set, even if the password is null;
        // each call returns a new Session built from the current properties.
        if (username != null) {
            au = new PresetAuthenticator(new PasswordAuthentication(username, password));
        }

        return Session.getInstance(properties, au);
    }

    public void writeXML(PrintWriter out, String indent) {
        out.print(indent + "<mail-session");

        if (location != null) {
            out.print(" location=\"" + XMLUtils.encode(location) + "\"");
        }

        // The host is written as an attribute and skipped in the property loop below, so it
        // appears only once.
        String smtpHost = properties.getProperty("mail.smtp.host");

        if (smtpHost != null) {
            out.print(" smtp-host=\"" + XMLUtils.encode(smtpHost) + "\"");
        }

        if (username != null) {
            out.print(" username=\"" + XMLUtils.encode(username) + "\"");
        }

        if (password != null) {
            out.print(" password=\"" + XMLUtils.encode(password) + "\"");
        }

        out.println(">");

        if (getDescription() != null) {
            // A null or empty description is left out of the output.
            if (getDescription().length() > 0) {
                out.println(indent + "\t<description>" +
                        XMLUtils.encode(getDescription()) +
                        "</description>");
            }
        }

        // Properties iterates in hash order, so property lines may come out in a different order
        // than they were read.
        Iterator iterator = properties.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();

            // already written as the smtp-host attribute
            if (entry.getKey().toString().equals("mail.smtp.host")) {
                continue;
            }

            out.println(indent + "\t" +
                    "<property name=\"" + XMLUtils.encode(entry.getKey().toString()) + "\" " +
                    "value=\"" + XMLUtils.encode(entry.getValue().toString()) + "\" />");
        }

        out.println(indent + "</mail-session>");
    }

    public String toString() {
        if (location != null) {
            return location;
        }

        return "<unknown mail-session>";
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Iterator getPropertyNames() {
        return properties.keySet().iterator();
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public void setProperty(String name, String value) {
        // setProperty returns the previous value, or null for a new key, and that becomes the
        // event's old value.
        Object oldValue = properties.setProperty(name, value);
        firePropertyChangeEvent("properties", oldValue, value);
    }

    public void remove(String name) {
        // Fires an event only when the key was present; removing an absent key changes nothing and
        // stays silent.
        if (properties.remove(name) != null) {
            firePropertyChangeEvent("properties", name, null);
        }
    }

    public Properties getProperties() {
        return this.properties;
    }

    public Set getKnownKeys() {
        // Returns a new sorted set on each call, so callers may change it freely; it lists four
        // common keys, not the keys actually set.
        Set result = new TreeSet();
        result.add("mail.from");
        result.add("mail.transport.protocol");
        result.add("mail.smtp.from");
        result.add("mail.smtp.host");

        return result;
    }

    public Object clone() {
        try {
            // super.clone copies the fields shallowly, so the properties are then copied into a
            // new Properties object, letting edits to the copy's properties leave the original
            // untouched.
            MailSessionInfo copy = (MailSessionInfo) super.clone();

            if (properties != null) {
                copy.properties = new Properties();
                copy.properties.putAll(properties);
            }

            return copy;
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getXMLDescriptor() {

        // The flush is needed because PrintWriter buffers its output and the byte buffer could
        // otherwise still be empty when read; both the writer and toString use the platform
        // default charset.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bo);
        writeXML(pw, "");
        pw.flush();
        return bo.toString();
    }
}
