/*
 * Holds the deployment settings of one connector archive, read either from an .ear-style
 * <module><connector> entry or from a <connector> tag with path and name attributes and
 * native-library and security-permission children, and writes them back in both forms. The element
 * name picks the parsing branch, and only the <connector> branch demands a path and a name.
 * getPath prefers an unpacked directory once setUnpackedPath is called, and getName falls back to
 * that path minus a .rar suffix when no name was given. Security permissions gather in a lazily
 * created list that getPermissions merges into one collection and writeOrionXML writes out,
 * enabling each one first when all permissions are granted.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.server.connector.deployment.SecurityPermission;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConnectorModule extends Module {
    /**
     * Optional; getName derives a value from the path while this stays null, but toString prints
     * the field itself.
     */
    protected String name;
    /**
     * When set, replaces the declared path in getPath; writeXML, writeOrionXML and toString still
     * print the path field.
     */
    protected String unpackedPath;
    protected String nativeLibraryPath;
    /**
     * Holds SecurityPermission objects and is created on the first add, so null means no
     * permission was declared.
     */
    protected List securityPermissions;
    /**
     * Read only by writeOrionXML, where it makes each permission enabled before that permission is
     * written.
     */
    protected boolean grantAllPermissions = false;

    public ConnectorModule(String path) {
        super(path);
    }

    public ConnectorModule(String fileName,
                           String name,
                           boolean grantAllPermissions) {
        super(fileName);
        this.name = name;
        this.grantAllPermissions = grantAllPermissions;
    }

    public ConnectorModule(Node node) throws InstantiationException {
        super(node);

        // An .ear <module> entry carries only the <connector> text, so name, native library and
        // permissions stay unset and a missing path is not rejected here.
        if (node.getNodeName().equals("module")) {
            path = XMLUtils.getSubnodeValue(node, "connector");
        } else {
            path = XMLUtils.getNodeAttribute(node, "path");
            if (path == null) {
                throw new InstantiationException("Missing 'path' attribute in <connector> tag");
            }
            name = XMLUtils.getNodeAttribute(node, "name");
            if (name == null) {
                throw new InstantiationException("Missing 'name' attribute in <connector> tag");
            }

            NodeList children = node.getChildNodes();

            if (children != null) {
                for (int i = 0; i < children.getLength(); i++) {
                    Node currentNode = children.item(i);
                    String currentName = currentNode.getNodeName();

                    // Children other than these two, including whitespace text nodes, are skipped
                    // without error.
                    if (currentName.equals("native-library")) {
                        nativeLibraryPath =
                                XMLUtils.getStringValue(currentNode);

                        // fall back to the path attribute when there is no body
                        if (nativeLibraryPath == null ||
                                nativeLibraryPath.equals("")) {
                            nativeLibraryPath =
                                    XMLUtils.getNodeAttribute(currentNode, "path");
                        }
                    } else if (currentName.equals("security-permission")) {
                        // Each tag adds its own entry, so repeated security-permission tags
                        // accumulate in document order.
                        addSecurityPermission
                                (new SecurityPermission(currentNode, true));
                    }
                }
            }
        }
    }

    public void grantAllPermissions() {
        grantAllPermissions = true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addSecurityPermission(SecurityPermission securityPermission) {
        // Creating the list lazily keeps it null until the first permission, which getPermissions
        // and writeOrionXML treat as having no permissions.
        if (securityPermissions == null)
            securityPermissions = new ArrayList();
        securityPermissions.add(securityPermission);
    }

    public String getName() {
        if (this.name == null) {
            // With no explicit name the effective path supplies it: "lib/mail.rar" becomes
            // "lib/mail", while a path not ending in .rar is returned whole.
            String name = getPath();

            if (name.endsWith(".rar")) {
                name = name.substring(0, name.lastIndexOf("."));
            }

            return name;
        } else {
            return this.name;
        }
    }

    /**
     * this method overridden for connector modules, so that path will return
     * the unpacked path when one is set
     */
    public String getPath() {
        return unpackedPath != null ? unpackedPath : super.getPath();
    }

    public void setNativeLibraryPath(String nativeLibraryPath) {
        this.nativeLibraryPath = nativeLibraryPath;
    }

    public String getNativeLibraryPath() {
        return this.nativeLibraryPath;
    }

    public PermissionCollection getPermissions()
            throws InstantiationException {
        // Builds a fresh collection on each call by copying every Permission out of each
        // SecurityPermission in list order; an entry whose collection is null adds nothing, and
        // with no list the result is empty.
        Permissions ps = new Permissions();

        if (securityPermissions != null) {
            Iterator iter = securityPermissions.iterator();

            while (iter.hasNext()) {
                SecurityPermission sp =
                        (SecurityPermission) iter.next();
                PermissionCollection permissions = sp.getPermissions();

                if (permissions != null) {
                    Enumeration e = permissions.elements();

                    while (e.hasMoreElements()) {
                        ps.add((Permission) e.nextElement());
                    }
                }
            }
        }

        return ps;
    }

    public void setSecurityPermissions(List securityPermissions) {
        // Takes effect only while no permission is held; otherwise the call is ignored. The given
        // list is kept rather than copied, so later addSecurityPermission calls append to the
        // caller's list.
        if (this.securityPermissions == null) {
            this.securityPermissions = securityPermissions;
        }
    }

    /**
     * set the path where the extracted connector module is located,
     * for loading a connector module that is packaged in a jar
     * this method's input is expected to be a temp directory where
     * the j2ee location of the connector module jar is already unpacked to
     *
     *
     * @param   unpackedPath name of path to the unpacked connector module code
     */
    public void setUnpackedPath(String unpackedPath) {
        this.unpackedPath = unpackedPath;
    }

    public void writeXML(PrintWriter out, String indent) {
        // The .ear form writes only the declared path field, never the unpacked path.
        out.println(indent + "<module>");
        out.println(indent + "\t<connector>" + XMLUtils.encode(path) + "</connector>");

        out.println(indent + "</module>");
    }

    /**
     * generate the XML representation for this connector module.
     *
     * @param  out the PrintWriter, which is trusted to be set to the proper CharSet.
     * @param  indent the indent to use while writing.
     */
    public void writeOrionXML(PrintWriter out, String indent) {
        // The name attribute comes from getName, so a derived name is written out even when none
        // was declared.
        out.println(indent + "<connector name=\"" +
                XMLUtils.encode(getName()) +
                "\" path=\"" + XMLUtils.encode(path) + "\">");

        if (nativeLibraryPath != null) {
            out.println(indent + "\t<native-library>" +
                    XMLUtils.encode(nativeLibraryPath) +
                    "</native-library>");
        }

        if (securityPermissions != null) {
            Iterator iter = securityPermissions.iterator();

            while (iter.hasNext()) {
                SecurityPermission sp =
                        (SecurityPermission) iter.next();

                // Enabling changes the held SecurityPermission objects themselves, so they stay
                // enabled after writing.
                if (grantAllPermissions) {
                    sp.enable();
                }

                sp.writeOrionXML(out, indent + "\t");
            }
        }

        out.println(indent + "</connector>");
    }

    public String toString() {
        // Uses the name field directly rather than getName, so no name is derived here.
        return "<connector name=\"" +
                XMLUtils.encode(name) +
                "\" path=\"" + XMLUtils.encode(path) + "\" />";
    }
}
