/*
 * Models a connector (resource adapter) archive. It parses the standard ra.xml descriptor into
 * fields and a ResourceAdapter, and parses connector-factory entries from the server-specific
 * oc4j-ra.xml into ConnectorPropertySets. Both can be written back as XML. The inherited
 * inDeploymentMode flag decides which root element verifyDocumentType accepts and which DTD path
 * applies. initClassLoader registers the archive's native library path and every jar found under
 * its naming context, each with a protection domain that adds property-read and socket-connect
 * permissions. The two get...DeploymentDescriptor methods render that XML into strings for a
 * management callback.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketPermission;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyPermission;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.oc4j.admin.management.callbackinterfaces.ResourceAdapterModuleCallBackIf;

import org.w3c.dom.Node;

public class ConnectorArchive extends ServerComponent implements
        ResourceAdapterModuleCallBackIf {
    private IconDescriptor       icon;
    private String               vendor;
    /**
     * Defaults to "1.0" and keeps it when the descriptor has no spec-version element; version
     * below behaves the same way.
     */
    private String               specificationVersion = "1.0";
    private String               eisType;
    private String               version              = "1.0";
    private String               licenseDescription;
    /**
     * Set from the license element. It is true only when the license-required text equals "true"
     * ignoring case; any other text or a missing subnode gives false.
     */
    private boolean              licenseRequired;
    private ResourceAdapter      resourceAdapter;
    private ClassLoader          loader;
    /**
     * Stays null until the first addConnectorPropertySet. writeOrionXML treats null as "nothing
     * parsed" and writes a generated default factory instead.
     */
    private List                 connectorPropertySets;

    public ConnectorArchive(XMLConfig config) {
        super(config);
    }

    /**
     * Builds an archive without an XMLConfig, using the given URL string as its name.
     */
    public ConnectorArchive(String raURL) {
        super(null);
        setName(raURL);
    }

    // Parse descriptors that are part of the ra.xml document
    public void parseMainNode(Node node) throws InstantiationException {
        String type = node.getNodeName();

        if (type.equals("display-name"))
            setDisplayName(XMLUtils.getStringValue(node));
        else if (type.equals("icon"))
            this.icon = new IconDescriptor(node);
        else if (type.equals("description"))
            setDescription(XMLUtils.getStringValue(node));
        else if (type.equals("vendor-name"))
            this.vendor = XMLUtils.getStringValue(node);
        else if (type.equals("spec-version"))
            setSpecificationVersion(XMLUtils.getStringValue(node));
        else if (type.equals("version"))
            setVersion(XMLUtils.getStringValue(node));
        else if (type.equals("eis-type"))
            setEISType(XMLUtils.getStringValue(node));
        else if (type.equals("license")) {
            this.licenseDescription = XMLUtils.getSubnodeValue(node,
                    "description");
            // For example, license-required text "TRUE" gives true, while "yes" or a missing
            // subnode gives false.
            this.licenseRequired = "true".equalsIgnoreCase(XMLUtils
                    .getSubnodeValue(node, "license-required"));
        } else if (type.equals("resourceadapter"))
            this.resourceAdapter = new ResourceAdapter(node);
        else
            throw new InstantiationException("Unknown connector subtag: "
                    + type);
    }

    /**
     * Only connector-factory children are accepted in the deployment descriptor; each one is
     * appended in document order through addConnectorPropertySet.
     */
    public void parseDeploymentMainNode(Node node)
            throws InstantiationException {
        String type = node.getNodeName();

        if (type.equals("connector-factory"))
            addConnectorPropertySet(new ConnectorPropertySet(this, node));
        else
            throw new InstantiationException("Unknown connector subtag: "
                    + type);
    }

    /**
     * Writes the connector DOCTYPE line, then a blank line, then the body from writeXML at the top
     * level.
     */
    public void writeConfig(PrintWriter pw) throws IOException {
        pw
                .println("<!DOCTYPE connector PUBLIC \"-//Sun Microsystems, Inc.//DTD Connector 1.0//EN\" \"http://java.sun.com/dtd/connector_1_0.dtd\">");
        pw.println();
        writeXML(pw, "");
    }

    public void writeXML(PrintWriter pw, String indention) throws IOException {
        pw.println(indention + "<connector>");
        pw.println(indention + "\t<display-name>"
                + XMLUtils.encode(getDisplayName()) + "</display-name>");
        if (this.icon != null)
            this.icon.writeXML(pw, "\t");
        pw.println(indention + "\t<vendor-name>"
                + XMLUtils.encode(this.vendor) + "</vendor-name>");
        pw.println(indention + "\t<spec-version>"
                + XMLUtils.encode(this.specificationVersion)
                + "</spec-version>");
        pw.println(indention + "\t<eis-type>" + XMLUtils.encode(this.eisType)
                + "</eis-type>");
        pw.println(indention + "\t<version>" + XMLUtils.encode(this.version)
                + "</version>");
        // The license block is written when either a description exists or a license is required,
        // so a required license with no description still appears.
        if ((this.licenseDescription != null) || (this.licenseRequired)) {
            pw.println(indention + "\t<license>");
            pw.println(indention + "\t\t<description>"
                    + XMLUtils.encode(this.licenseDescription)
                    + "</description>");
            pw.println(indention + "\t\t<license-required>"
                    + this.licenseRequired + "</license-required>");
            pw.println(indention + "\t</license>");
        }
        if (this.resourceAdapter != null)
            this.resourceAdapter.writeXML(pw, "\t");
        pw.println(indention + "</connector>");
    }

    public void writeOrionConfig(PrintWriter pw) throws IOException {
        pw.println("<?xml version=\"1.0\"?>");
        pw
                .println("<!DOCTYPE oc4j-connector-factories PUBLIC \"-//Oracle//DTD Oracle Connector 9.04//EN\" \"http://xmlns.oracle.com/ias/dtds/oc4j-connector-factories-9_04.dtd\">");
        pw.println();
        writeOrionXML(pw, "");
    }

    public void writeOrionXML(PrintWriter pw, String indention)
            throws IOException {
        pw.println(indention + "<oc4j-connector-factories>");

        // Parsed factories are written in the order they were added. With none, a single default
        // factory is synthesised, named after the display name and carrying the resource adapter's
        // configuration properties when one was parsed.
        if (this.connectorPropertySets != null) {
            int l = this.connectorPropertySets.size();
            for (int i = 0; i < l; i++)
                ((ConnectorPropertySet) this.connectorPropertySets.get(i))
                        .writeOrionXML(pw, indention + "\t");

        } else {
            pw
                    .println(indention
                            + "\t<!-- Default element generated by OC4J. Please modify to suit your configuration needs. -->");

            ConnectorPropertySet connectorPropertySet = new ConnectorPropertySet(
                    getDisplayName());

            if (this.resourceAdapter != null)
                connectorPropertySet
                        .setConfigurationProperties(this.resourceAdapter
                                .getConfigurationProperties());

            connectorPropertySet.writeOrionXML(pw, indention + "\t");
        }

        pw.println(indention + "</oc4j-connector-factories>");
    }

    /**
     * Checks the root element name rather than the DOCTYPE text. In deployment mode it requires
     * oc4j-connector-factories; otherwise it requires connector.
     */
    public void verifyDocumentType(String type) throws InstantiationException {
        // Checks that the parsed document has the expected DOCTYPE.
        if(inDeploymentMode)
        {
            if (!type.equals("oc4j-connector-factories"))
                throw new InstantiationException(
                        getName() + " contained a " + type + " file, not a oc4j-connector-factories file as expected");
        }
        else
        {
            if (!type.equals("connector"))
                throw new InstantiationException(
                        getName() + " contained a " + type + " file, not a connector file as expected");
        }
    }

    /**
     * Tracks the same mode switch as verifyDocumentType, so the DTD chosen matches the document
     * type being checked.
     */
    public String getDTDPath() {
        if (inDeploymentMode)
            return "META-INF/oc4j-connector-factories-9_04.dtd";

        return "META-INF/connector_1_0.dtd";
    }

    public void setSpecificationVersion(String version) {
        this.specificationVersion = version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setEISType(String eis) {
        this.eisType = eis;
    }

    public String getAssemblyDescriptorPath() {
        return "META-INF/ra.xml";
    }

    public String getDeploymentDescriptorPath() {
        return "oc4j-ra.xml";
    }

    public String getDefaultDeploymentSubname() {
        return "META-INF";
    }

    public ResourceAdapter getResourceAdapter() {
        return this.resourceAdapter;
    }

    // Methods for handling multiple resource adapters in a single archive
    public void addResourceAdapter(ResourceAdapter resourceAdapter) {
    }

    public ResourceAdapter removeResourceAdapter(String displayName) {
        return null;
    }

    public List getResourceAdapters() {
        return Collections.EMPTY_LIST;
    }

    /**
     * Creates the list on first use, then announces the new set through a connectorPropertySet
     * property change event.
     */
    public void addConnectorPropertySet(
            ConnectorPropertySet connectorPropertySet) {
        if (this.connectorPropertySets == null)
            this.connectorPropertySets = new ArrayList();

        this.connectorPropertySets.add(connectorPropertySet);
        firePropertyChangeEvent("connectorPropertySet", connectorPropertySet,
                null);
    }

    /**
     * Returns the shared empty list when nothing was added. Otherwise it returns the archive's own
     * list object, so changes made through it change the archive.
     */
    public List getConnectorPropertySets() {
    	if(this.connectorPropertySets == null) {
    		return Collections.EMPTY_LIST;
    	}
        return this.connectorPropertySets;
    }

    /**
     * Uses no native library subpath, which means the archive root, and only the default
     * permissions.
     */
    public void init(ClassLoader parentLoader) throws InstantiationException {
        initClassLoader(parentLoader, null, null);
    }

    public void initClassLoader(ClassLoader parentLoader,
            String nativeLibPath, PermissionCollection permissions)
            throws InstantiationException {

        // The loader is recorded even when it is not a ContextClassLoader; in that case no jars or
        // native paths are registered.
        this.loader = parentLoader;

        if (!(parentLoader instanceof ContextClassLoader))
            return;

        // When a collection is passed in, that same collection gets the defaults added to it;
        // otherwise a new one is created.
        permissions = addDefaultPermissions(permissions);

        ContextClassLoader ccloader = (ContextClassLoader) parentLoader;
        try {
            // Add the native library path
            Context nativeLibContext = null;
            // A null nativeLibPath makes the archive's root context the native library location;
            // otherwise the path is resolved relative to that root.
            if (nativeLibPath == null)
                nativeLibContext = getContext();
            else
                nativeLibContext = ContextUtils.getContext(getContext(),
                        nativeLibPath, false);

            ccloader.addNativeLibraryPath(nativeLibContext.getNameInNamespace());

        	// Add all the jars in the complete context
            List l = findAllJarsInContext(getContext());
            Iterator i = l.iterator();
            while (i.hasNext()) {
                Context context = ContextUtils.getContext(getContext(),
                        (String) i.next(), false);
                URL url = ContextUtils.getURL(context, false);
                // A null certificate array marks each jar's code source as unsigned.
                CodeSource cs = new CodeSource(url, (Certificate[]) null);
                // Every jar gets its own ProtectionDomain, but all of them share the one
                // permission collection built above.
                ccloader.addContext(context, context, new ProtectionDomain(cs,
                        permissions));
            }

        } catch (NamingException e) {
            throw new InstantiationException(
                    "Error while trying to set up class loader context for "
                            + this + " error is: " + e);
        } catch (IOException e) {
            throw new InstantiationException(
                    "Error while trying to set up class loader context for "
                            + this + " error is: " + e);
        }
    }

    public ClassLoader getClassLoader() {
        return this.loader;
    }

    public String getSpecificationVersion() {
        return this.specificationVersion;
    }

    public boolean isLicenseRequired() {
        return this.licenseRequired;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendor() {
        return this.vendor;
    }

    public String getVersion() {
        return this.version;
    }

    public void setLicenseDescription(String description) {
        this.licenseDescription = description;
    }

    public void setLicenseRequired(boolean required) {
        this.licenseRequired = required;
    }

    public String getEISType() {
        return this.eisType;
    }

    /*
     * Adds the default permissions to the given collection, creating a new
     * collection if none is given.
     */
    private PermissionCollection addDefaultPermissions(
            PermissionCollection permissions) {
        PermissionCollection pc = permissions;
        if (pc == null) {
            pc = new Permissions();
        }

        // The "*" targets grant reading of any system property and connecting to any host.
        pc.add(new PropertyPermission("*", "read"));
        pc.add(new SocketPermission("*", "connect"));
        return pc;
    }

    private List findAllJarsInContext(Context ctx) throws NamingException {
        List l = new ArrayList();
        findAllJarsInRelativeContext(ctx, "", l);
        return l;
    }

    private void findAllJarsInRelativeContext(Context ctx,
            String relativePath, List l) throws NamingException {
        // Walks the context recursively. Names ending in ".jar" are collected; anything else is
        // resolved to a File and descended into only if it is a directory. Entries with no backing
        // file are skipped.
        NamingEnumeration e = ctx.list(relativePath);
        while (e.hasMore()) {
            NameClassPair pair = (NameClassPair) e.next();
            // The separator is prefixed even at the root, so a top-level entry "x.jar" becomes
            // "/x.jar" on a system using "/".
            String fileName = relativePath
                    + System.getProperty("file.separator") + pair.getName();
            pair.getClassName();
            if (fileName.endsWith(".jar"))
                l.add(fileName);
            else {
                File file = ContextUtils.getFile(ctx, fileName, false);
                if ((file != null) && (file.isDirectory()))
                    findAllJarsInRelativeContext(ctx, fileName, l);
            }
        }
    }

    /**
     * Renders writeConfig into memory using the platform default charset. On an IOException it
     * prints the stack trace and returns null.
     */
    public String getdeploymentDescriptor() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(bout);
            this.writeConfig(pw);
            pw.flush();
            String xmldtd = bout.toString();
            return xmldtd;
        } catch (IOException iox) {
            iox.printStackTrace();
        }
        return null;
    }

    /**
     * Same as getdeploymentDescriptor but renders writeOrionConfig, the server-specific factories
     * document; it also returns null when writing fails.
     */
    public String getproprietaryDeploymentDescriptor() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(bout);
            this.writeOrionConfig(pw);
            pw.flush();
            String oc4jxmldtd = bout.toString();
            return oc4jxmldtd;
        } catch (IOException iox) {
            iox.printStackTrace();
        }
        return null;
    }
}
