package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Module for an application client. When an unpacked path is set, it replaces the configured path
 * for getPath() and for everything built on it.
 */
public class ClientModule extends Module {
    /**
     * -1 means no deployment time is known. It stays -1 when the attribute is missing or is not
     * valid hex.
     */
    private long deploymentTime = -1;
    private String args[];
    private boolean autoStart;
    private String username;
    protected String unpackedPath;

    public ClientModule(String path) {
        super(path);
    }

    /**
     * parses XML node and remembers data found.
     * @param   node  the XML node to parse.
     */
    public ClientModule(Node node) throws InstantiationException {

        // Java requires this call to come first. Sub-classes then overwrite path with the value
        // found below.
        super(node);

        // Accept both the .ear form <module><java> and the
        // <client-module path="..."> form.
        path = XMLUtils.getSubnodeValue(node, "java");

        // Only "true", in any case, enables auto start. A missing attribute or any other text
        // gives false.
        String autoStartValue = XMLUtils.getNodeAttribute(node, "auto-start");
        autoStart = "true".equalsIgnoreCase(autoStartValue);

        username = XMLUtils.getNodeAttribute(node, "user");

        // The <java> subnode wins over the path attribute when both are present.
        if (path == null) {
            path = XMLUtils.getNodeAttribute(node, "path");
        }
        // The error names the tag form being parsed, so that it points at the right element.
        if (path == null) {
            if (node.getNodeName().equals("module")) {
                throw new InstantiationException("Missing <java> tag in <module> tag");
            } else {
                throw new InstantiationException("Missing path tag in <client-module> tag");
            }
        }

        final String deploymentTime = XMLUtils.getNodeAttribute(node, "deployment-time");

        if (deploymentTime != null) {
            try {
                // Radix 16 matches Long.toHexString in the writers, so "1a" reads back as 26.
                this.deploymentTime = Long.parseLong(deploymentTime, 16);
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        final NodeList children = node.getChildNodes();
        if (children != null) {
            for (int i = 0; i < children.getLength(); i++) {
                Node childnode = children.item(i);
                String subname = childnode.getNodeName();
                // DOM names text, comment and similar nodes "#text", "#comment" and so on. These
                // are skipped so whitespace between tags is not rejected.
                if (subname.startsWith("#"))
                    continue;
                if (subname.equals("arguments")) {
                    parseArguments(childnode);
                } else if (subname.equals("java")
                        // alt-dd is allowed for the .ear format
                        || subname.equals("alt-dd")) {
                    // ignore..
                } else {
                    // Any other element fails the whole module instead of being ignored.
                    throw new InstantiationException("Unknown client-module subtag: " + subname);
                }
            }
        }

    }

    /**
     * Replaces any earlier arguments and keeps document order. An empty <arguments> gives a
     * zero-length array, not null, so writeOrionXML still writes an <arguments> block for it.
     */
    public void parseArguments(Node node)
            throws InstantiationException {

        final List list = new ArrayList();

        final NodeList children = node.getChildNodes();
        if (children != null) {
            for (int i = 0; i < children.getLength(); i++) {
                final Node childnode = children.item(i);
                final String subname = childnode.getNodeName();
                if (subname.startsWith("#"))
                    continue;
                if (!subname.equals("argument"))
                    throw new InstantiationException("Unknown arguments subnode: " + subname);
                final String value = XMLUtils.getNodeAttribute(childnode, "value");
                if (value == null)
                    throw new InstantiationException("argument node with no specified value attribute in client-module");
                list.add(value);
            }
        }

        this.args = (String[])
                list.toArray(new String[list.size()]);
    }

    /**
     * this method overridden for clientmodules, so that path will return
     * the unpacked path when one is set
     */
    public String getPath() {
        // Both writers use this method, so once setUnpackedPath is called they report the unpacked
        // location.
        return unpackedPath != null ? unpackedPath : super.getPath();
    }

    /**
     * set the path where the extracted client module is located,
     * for loading a client module that is packaged in a jar
     * this method's input is expected to be a temp directory where
     * the j2ee location of the client module jar is already unpacked to
     *
     *
     * @param   unpackedPath name of path to the unpacked client module code
     */
    public void setUnpackedPath(String unpackedPath) {
        this.unpackedPath = unpackedPath;
    }

    /**
     * generate the XML representation for this client module.
     *
     * @param  out the PrintWriter, which is trusted to be set to the proper CharSet.
     * @param  indent the indent to use while writing.
     */
    public void writeOrionXML(PrintWriter out, String indent) {
        out.print(indent + "<client-module path=\"" + getPath()
                + "\" deployment-time=\"" + Long.toHexString(this.deploymentTime)
                + "\" auto-start=\"" + getAutoStart() + "\"");
        if (username != null)
            out.print(" user=\"" + XMLUtils.encode(username) + "\"");
        // Null args gives a self-closing tag. An empty array still gets the full element with an
        // empty <arguments> block.
        if (args != null) {
            out.println(">");
            out.println(indent + "\t<arguments>");
            for (int x = 0; x < args.length; x++)
                out.println(indent + "\t\t<argument value=\"" + XMLUtils.encode(args[x]) + "\" />");
            out.println(indent + "\t</arguments>");
            out.println(indent + "</client-module>");
        } else {
            out.println(" />");
        }
    }

    public String toString() {
        return "<client-module path=\"" + getPath()
                + "\" deployment-time=\"" + Long.toHexString(this.deploymentTime)
                + "\" auto-start=\"" + getAutoStart() + "\" />";
    }

    public long getDeploymentTime() {
        return deploymentTime;
    }

    public void setDeploymentTime(long deploymentTime) {
        this.deploymentTime = deploymentTime;
    }

    public void writeXML(PrintWriter out, String indent) {
        out.println(indent + "<module>");
        // Uses the path field, not getPath(), so an unpacked path never reaches the <module> form.
        out.println(indent + "\t<java>" + XMLUtils.encode(path) + "</java>");
        if (getAltDD() != null)
            out.println(indent + "\t<alt-dd>" + getAltDD() + "</alt-dd>");
        out.println(indent + "</module>");
    }

    public boolean getAutoStart() {
        return autoStart;
    }

    public String[] getArguments() {
        // Never returns null. With no arguments set, a new empty array is returned each time.
        if (args == null)
            return new String[0];
        return args;
    }

    public String getUsername() {
        return username;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setArguments(String args[]) {
        this.args = args;
    }


    /**
     * Paths match once a trailing ".jar" is dropped, so "client.jar" equals "client". Both sides
     * use the path field, as hashCode does, so an unpacked path plays no part.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ClientModule))
            return false;

        String mypath = getTrimmedPath(this.path);
        String otherpath = getTrimmedPath(((ClientModule) o).path);

        if (mypath == null ? otherpath == null : mypath.equals(otherpath))
            return true;
        else
            return false;
    }

    /**
     * Hashes the same trimmed path that equals compares, so equal modules share a hash. A null
     * path hashes to -1.
     */
    public int hashCode() {
        if (path == null) {
            return -1;
        }
        return getTrimmedPath(path).hashCode();
    }

    /**
     * Removes only an exact, lower-case ".jar" suffix, and only once.
     */
    private String getTrimmedPath(final String path) {
        if (path == null) {
            return null;
        }
        if (path.endsWith(".jar")) {
            return path.substring(0, path.length() - 4);
        } else {
            return path;
        }
    }

}
