/*
 * Models a client module's deployment descriptors. Two XML parsers fill in-memory lists of
 * environment entries, EJB, resource and resource-environment references, mail sessions and a
 * callback handler. parseMainNode handles the standard descriptor, and parseDeploymentMainNode
 * handles the runtime one, where most mapping elements only enrich entries that already exist.
 * deploy resolves missing locations through a ResourceFinder, adds a jndi.properties file if
 * absent, and rewrites both descriptors into the target naming context. The write* methods
 * serialise the same lists back to XML, and the last two methods return that XML as strings.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.ContentArchiveContext;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.naming.memory.MapContext;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.server.ejb.deployment.EJBReferenceContainer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.Describable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.zip.MemoryArchive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.NamingException;

import oracle.oc4j.admin.management.callbackinterfaces.AppClientModuleCallBackIf;

import org.w3c.dom.Node;

public class ApplicationClientArchive extends ServerComponent implements
		ResourceReferenceContainer, EnvironmentEntryContainer,
		EJBReferenceContainer, Describable, AppClientModuleCallBackIf {

	/**
	 * Class loader handed in by the caller, or the loader of this class when the name-only
	 * constructor is used.
	 */
	protected ClassLoader parent;

	/**
	 * The reference lists below stay null until their first add; the getters turn null into an
	 * empty list.
	 */
	private List environmentEntries;

	private IconDescriptor icon;

	private List ejbReferences;

	private List resourceReferences;

	private List resourceEnvironmentReferences;

	private String callbackHandler;

	/**
	 * Unlike the other lists, this one is created eagerly by both constructors, but
	 * setMailSessions may replace it with any list, including null.
	 */
	private List mailSessions = null;

	// is IIOP enabled in the server
	boolean m_iiopEnabled = false;

	/**
	 * Not read or written anywhere in this class.
	 */
	protected List rmiServers;

	/**
	 * Starts with an empty in-memory MapContext, so deploy always writes into that context rather
	 * than a copy.
	 */
	public ApplicationClientArchive(String name) {
		super(null);

		setName(name);
		parent = getClass().getClassLoader();
		setContext(new MapContext());
		mailSessions = new ArrayList();
	}

	/**
	 * The context supplies the archive content; deploy copies it only when it is a
	 * MemoryArchiveContext and a parent context is given.
	 */
	public ApplicationClientArchive(String name, Context s, ClassLoader parent) {
		super(null);

		setName(name);
		this.parent = parent;
		setContext(s);
		mailSessions = new ArrayList();
	}

	/**
	 * Stores the caller's list itself, so later addMailSession calls append to that list.
	 */
	public void setMailSessions(List ms) {
		this.mailSessions = ms;
	}

	/**
	 * Handles the runtime descriptor. The elements ending in -mapping look up an entry by its name
	 * attribute and only refine it. A mapping whose name is missing or matches nothing is silently
	 * dropped, so parseMainNode must already have filled the lists. Plain resource-ref and
	 * resource-env-ref elements here add new entries instead.
	 */
	public void parseDeploymentMainNode(Node node)
			throws InstantiationException {
		String name = node.getNodeName();

		if (name.equals("env-entry-mapping")) {
			String entryName = XMLUtils.getNodeAttribute(node, "name");

			if (entryName != null) {
				EnvironmentEntry entry = getEnvironmentEntry(entryName);

				if (entry != null) {
					entry.parseOrionXML(node);
				}
			}
		} else if (name.equals("ejb-ref-mapping")) {
			String referenceName = XMLUtils.getNodeAttribute(node, "name");

			if (referenceName != null) {
				EJBReference reference = getEJBReference(referenceName);

				if (reference != null) {
					reference.parseOrionXML(node);
				}
			}
		} else if (name.equals("resource-ref")) {
			addResourceReference(new ResourceReference(node));
		} else if (name.equals("resource-env-ref")) {
			addResourceEnvironmentReference(new ResourceEnvironmentReference(
					node));
		} else if (name.equals("resource-ref-mapping")) {
			String resName = XMLUtils.getNodeAttribute(node, "name");

			if (resName != null) {
				ResourceReference reference = getResourceReference(resName);

				if (reference != null) {
					reference.parseOrionXML(node);
				}
			}
		} else if (name.equals("resource-env-ref-mapping")) {
			String envName = XMLUtils.getNodeAttribute(node, "name");

			if (envName != null) {
				ResourceEnvironmentReference reference = getResourceEnvironmentReference(envName);

				if (reference != null) {
					reference.parseOrionXML(node);
				}
			}
		} else if (name.equals("mail-session")) {

			addMailSession(new MailSessionInfo(node));
		} else {
			// Unrecognised elements fall through to ServerComponent's own handling.
			super.parseDeploymentMainNode(node);
		}
	}

	/**
	 * Synchronized, unlike the other add methods.
	 */
	public synchronized void addMailSession(MailSessionInfo mailSession) {

		mailSessions.add(mailSession);

	}

	/**
	 * Handles the standard descriptor. ejb-ref and ejb-local-ref share one list and differ only in
	 * the boolean passed to EJBReference.
	 */
	public void parseMainNode(Node node) throws InstantiationException {
		String name = node.getNodeName();

		if (name.equals("icon")) {
			icon = new IconDescriptor(node);
		} else if (name.equals("display-name")) {
			setDisplayName(XMLUtils.getStringValue(node));
		} else if (name.equals("description")) {
			setDescription(XMLUtils.getStringValue(node));
		} else if (name.equals("env-entry")) {
			addEnvironmentEntry(new EnvironmentEntry(node));
		} else if (name.equals("ejb-ref")) {
			addEJBReference(new EJBReference(node, false));
		} else if (name.equals("ejb-local-ref")) {
			addEJBReference(new EJBReference(node, true));
		} else if (name.equals("resource-ref")) {
			addResourceReference(new ResourceReference(node));
		} else if (name.equals("resource-env-ref")) {
			addResourceEnvironmentReference(new ResourceEnvironmentReference(
					node));
		} else if (name.equals("callback-handler")) {
			setCallbackHandler(XMLUtils.getStringValue(node));
		} else {
			super.parseMainNode(node);
		}
	}

	/**
	 * Accepts either root element name in any letter case, so both descriptors pass through the
	 * same check.
	 */
	public void verifyDocumentType(String documentType)
			throws InstantiationException {
		if (!documentType.equalsIgnoreCase("application-client")
				&& !documentType.equalsIgnoreCase("orion-application-client")) {
			throw new InstantiationException(
					"Document-type of application-client expected");
		}
	}

	/**
	 * Each add and remove fires a property change named after the list, with the entry as the new
	 * value on add and the old value on remove.
	 */
	public void addEnvironmentEntry(EnvironmentEntry entry) {
		if (environmentEntries == null) {
			environmentEntries = new ArrayList();
		}

		environmentEntries.add(entry);
		firePropertyChangeEvent("environmentEntries", null, entry);
	}

	/**
	 * pos must be a valid index into a list that has already been created by an add.
	 */
	public void removeEnvironmentEntry(int pos) {
		firePropertyChangeEvent("environmentEntries", environmentEntries
				.remove(pos), null);
	}

	public void addEJBReference(EJBReference reference) {
		if (ejbReferences == null) {
			ejbReferences = new ArrayList();
		}

		ejbReferences.add(reference);
		firePropertyChangeEvent("ejbReferences", null, reference);
	}

	/**
	 * The event fires even when the reference was not in the list.
	 */
	public void removeEJBReference(EJBReference reference) {
		if (ejbReferences == null) {
			return;
		}

		ejbReferences.remove(reference);
		firePropertyChangeEvent("ejbReferences", reference, null);
	}

	public void addResourceReference(ResourceReference reference) {
		if (resourceReferences == null) {
			resourceReferences = new ArrayList();
		}

		resourceReferences.add(reference);
		firePropertyChangeEvent("resourceReferences", null, reference);
	}

	public void addResourceEnvironmentReference(
			ResourceEnvironmentReference reference) {
		if (resourceEnvironmentReferences == null) {
			resourceEnvironmentReferences = new ArrayList();
		}

		resourceEnvironmentReferences.add(reference);
		firePropertyChangeEvent("resourceEnvironmentReferences", null,
				reference);
	}

	public void removeResourceReference(ResourceReference reference) {
		if (resourceReferences == null) {
			return;
		}

		resourceReferences.remove(reference);
		firePropertyChangeEvent("resourceReferences", reference, null);
	}

	public void removeResourceEnvironmentReference(
			ResourceEnvironmentReference reference) {
		if (resourceEnvironmentReferences == null) {
			return;
		}

		resourceEnvironmentReferences.remove(reference);
		firePropertyChangeEvent("resourceEnvironmentReferences", reference,
				null);
	}

	/**
	 * Returns the live list, so callers' edits change this archive. Before the first add it
	 * returns the shared immutable empty list, which rejects additions.
	 */
	public List getResourceReferences() {
		if (resourceReferences == null) {
			return Collections.EMPTY_LIST;
		}

		return resourceReferences;
	}

	public List getResourceEnvironmentReferences() {
		if (resourceEnvironmentReferences == null) {
			return Collections.EMPTY_LIST;
		}

		return resourceEnvironmentReferences;
	}

	public List getEJBReferences() {
		if (ejbReferences == null) {
			return Collections.EMPTY_LIST;
		}

		return ejbReferences;
	}

	public List getEnvironmentEntries() {
		if (environmentEntries == null) {
			return Collections.EMPTY_LIST;
		}

		return environmentEntries;
	}

	/**
	 * No empty-list fallback, so the result is whatever list was last stored.
	 */
	public List getMailSessions() {
		return mailSessions;
	}

	/**
	 * inDeploymentMode is inherited and selects the runtime DTD instead of the standard one.
	 */
	public String getDTDPath() {
		if (inDeploymentMode == true) {
			return "META-INF/orion-application-client-9_04.dtd";
		} else {
			return "META-INF/application-client_1_3.dtd";
		}
	}

	/**
	 * Writes a header, then the document body with no indentation.
	 */
	public void writeConfig(PrintWriter out) throws IOException {
		out.println("<?xml version=\"1.0\"?>");
		out
				.println("<!DOCTYPE application-client PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.2//EN\" \"http://java.sun.com/dtd/application-client_1_3.dtd\">");
		out.println();
		writeXML(out, "");
	}

	/**
	 * Elements are written in a fixed order: display-name, description, icon, env entries,
	 * resource refs, EJB refs, then resource-env refs. A missing display name is written as
	 * "Unnamed".
	 */
	public void writeXML(PrintWriter out, String indention) throws IOException {
		out.println(indention + "<application-client>");

		if (getDisplayName() != null) {
			out.println(indention + "	<display-name>"
					+ XMLUtils.encode(getDisplayName()) + "</display-name>");
		} else {
			out
					.println(indention + "	<display-name>"
							+ "Unnamed</display-name>");
		}

		if (getDescription() != null) {
			out.println(indention + "	<description>"
					+ XMLUtils.encode(getDescription()) + "</description>");
		}

		if (icon != null) {
			icon.writeXML(out, indention + "	");
		}

		XMLUtils.writeAll(getEnvironmentEntries(), out, indention + "	");
		XMLUtils.writeAll(getResourceReferences(), out, indention + "	");

		if (ejbReferences != null) {
			// Sorts the stored list in place, so EJBReference must be Comparable. Later
			// writeOrionXML and getEJBReferences calls also see the sorted order.
			Collections.sort(ejbReferences);
			XMLUtils.writeAll(getEJBReferences(), out, indention + "	");
		}

		XMLUtils
				.writeAll(getResourceEnvironmentReferences(), out, indention
						+ "	");

		if (callbackHandler != null) {
			out.println(indention + "	<callback-handler>"
					+ XMLUtils.encode(callbackHandler) + "</callback-handler>");
		}

		out.println(indention + "</application-client>");
	}

	public void writeOrionConfig(PrintWriter out) throws IOException {
		out.println("<?xml version=\"1.0\"?>");
		out
				.println("<!DOCTYPE orion-application-client PUBLIC \"-//ORACLE//DTD OC4J Application-client runtime 9.04//EN\" "
						+ "\"http://xmlns.oracle.com/ias/dtds/orion-application-client-9_04.dtd\">");
		out.println();
		writeOrionXML(out, "");
	}

	/**
	 * Only environment entries that have a runtime value appear here. Every EJB, resource and
	 * resource-environment reference is written, and mail sessions follow last.
	 */
	public void writeOrionXML(PrintWriter out, String indention) {
		out.println(indention + "<orion-application-client>");

		// This local shadows the field but holds the same list, or an empty list when the field is
		// null.
		List environmentEntries = getEnvironmentEntries();

		for (int i = 0; i < environmentEntries.size(); i++) {
			EnvironmentEntry entry = (EnvironmentEntry) environmentEntries
					.get(i);

			if (entry.hasRuntimeValue()) {
				entry.writeOrionXML(out, indention + "	");
			}
		}

		if (ejbReferences != null) {
			for (int i = 0; i < ejbReferences.size(); i++) {
				EJBReference reference = (EJBReference) ejbReferences.get(i);

				reference.writeOrionXML(out, indention + "	");
			}
		}

		if (resourceReferences != null) {
			Iterator i = resourceReferences.iterator();

			while (i.hasNext()) {
				((ResourceReference) i.next()).writeOrionXML(out, indention
						+ "	");
			}
		}

		if (resourceEnvironmentReferences != null) {
			Iterator i = resourceEnvironmentReferences.iterator();

			while (i.hasNext()) {
				((ResourceEnvironmentReference) i.next()).writeOrionXML(out,
						indention + "	");
			}
		}

		if (mailSessions != null) {
			Iterator i = mailSessions.iterator();

			while (i.hasNext()) {
				((MailSessionInfo) i.next()).writeXML(out, indention + "	");
			}
		}

		out.println(indention + "</orion-application-client>");
	}

	/**
	 * Falls back to a fixed label when no name was set.
	 */
	public String getName() {
		String name = super.getName();

		if (name != null) {
			return name;
		}

		return "Generic Client-jar";
	}

	/**
	 * Chooses the context type from the file suffix only. For example, a path ending in client.jar
	 * is opened as an archive, and any other path, such as a directory, as a file context.
	 */
	public static ApplicationClientArchive getArchive(String name, URL url,
			ClassLoader parent) {
		if (url.getFile().endsWith(".jar")) {
			return new ApplicationClientArchive(name,
					new ContentArchiveContext(new File(url.getFile()),
							true), parent);
		} else {
			return new ApplicationClientArchive(name,
					new ContentFileContext(new File(url.getFile()),
							null), parent);
		}
	}

	/**
	 * The order matters. First pick the target context, then fill in missing locations, then
	 * ensure jndi.properties exists, and last rewrite the descriptors and flush. The descriptors
	 * are written after the locations are set, so they carry the resolved values.
	 */
	public void deploy(ResourceFinder finder, String appName, String host,
			int port, Context parent, String baseName)
			throws InstantiationException, IOException {
		Context targetContext = null;

		// With a parent context and in-memory archive bytes, a new context is built from the same
		// bytes under parent and baseName. The final false argument is passed through unchanged.
		if ((parent != null) && (getContext() instanceof MemoryArchiveContext)) {
			MemoryArchive targetArchive = null;

			try // to create a copy with the target-context as parent
			{
				ByteString data = ((MemoryArchiveContext) getContext())
						.getData();

				targetContext = new MemoryArchiveContext(parent, baseName,
						data.data, data.offset, data.length, false);
			} catch (NamingException e) {
				throw new InstantiationException(
						"Error loading application-client archive " + this
								+ ": " + e.getMessage());
			}
		}

		// In every other case the archive's own context is modified directly.
		if (targetContext == null) {
			targetContext = getContext();
		}

		{
			List columns = getResourceReferences();

			for (int i = 0; i < columns.size(); i++) {
				ResourceReference reference = (ResourceReference) columns
						.get(i);

				// Only references without a location are resolved, so mappings from the runtime
				// descriptor take priority over the finder.
				if (reference.getLocation() == null) {
					reference.setLocation(finder.getLocation(reference
							.getName(), reference.getType()));
				}
			}
		}

		{
			List columns = getResourceEnvironmentReferences();

			for (int i = 0; i < columns.size(); i++) {
				ResourceEnvironmentReference reference = (ResourceEnvironmentReference) columns
						.get(i);

				if (reference.getLocation() == null) {
					reference.setLocation(finder.getLocation(reference
							.getName(), reference.getType()));
				}
			}
		}

		{
			List columns = getEJBReferences();

			for (int i = 0; i < columns.size(); i++) {
				EJBReference reference = (EJBReference) columns.get(i);

				if (reference.getLocation() == null) {
					EJBHome object = finder.getEJBHome(reference
							.getName(), reference.getHomeName(), reference
							.getRemoteName(), reference.getType(), reference
							.getLink(), reference.isLocal());

					// The location is set only when the finder returns an AbstractEJBHome, whose
					// binding path is used. Any other result, including null, leaves the reference
					// unresolved.
					if (object instanceof AbstractEJBHome) {
						reference
								.setLocation(((AbstractEJBHome) object)
										.getBindingPath());
					}
				}
			}
		}

		{
			try {
				// A failed lookup is taken to mean the file is absent. An existing jndi.properties
				// is never overwritten.
				targetContext.lookup("jndi.properties");
			} catch (NamingException e) {
				Properties p = setJndiProperties(host, port, appName);
				ByteArrayOutputStream bst = new ByteArrayOutputStream();
				p.store(bst, "Orion JNDI properties");

				try {
					// A failure to store the generated properties is swallowed, and deployment
					// continues.
					targetContext.rebind("jndi.properties", bst.toByteArray());
				} catch (NamingException e2) {
				}
			}
		}

		{
			try {
				// The standard descriptor is rewritten only when getAltDD is non-null. The runtime
				// descriptor below is always rewritten.
				if (getAltDD() != null) {
					ByteArrayOutputStream bst = new ByteArrayOutputStream();
					PrintWriter pw = new PrintWriter(bst, true);
					writeConfig(pw);

					targetContext.rebind("META-INF/application-client.xml",
							bst.toByteArray());
				}

				{
					ByteArrayOutputStream bst = new ByteArrayOutputStream();
					PrintWriter pw = new PrintWriter(bst, true);
					writeOrionConfig(pw);

					targetContext.rebind(
							"META-INF/orion-application-client.xml", bst
									.toByteArray());
				}

				// Flushes the target context after both rebinds so the written entries are pushed
				// out.
				ContextUtils.flush(targetContext);
			} catch (NamingException e) {
				throw new InstantiationException(
						"Error updating configuration files: " + e.getMessage());
			}
		}
	}

	protected Properties setJndiProperties(String host, int port, String appName) {
		Properties p = new Properties();
		p.put("java.naming.factory.initial",
				"com.dorbevel.server.ApplicationClientInitialContextFactory");
		if (host.equals("0.0.0.0")) {
			host = "127.0.0.1";
		}
		if (m_iiopEnabled) {
			p.put("java.naming.provider.url", "corbaname:"
					+ ":" + host + ":" + port + "#/" + appName);
		} else {
			p.put("java.naming.provider.url", "ormi://" + host + ":" + port
					+ "/" + appName);
		}
		return p;
	}

	/**
	 * This lookup and the three like it are linear scans that return the first entry whose name
	 * equals the argument, or null. Each stored entry must have a non-null name.
	 */
	public EJBReference getEJBReference(String name) {
		if (ejbReferences == null) {
			return null;
		}

		Iterator i = ejbReferences.iterator();

		while (i.hasNext()) {
			EJBReference reference = (EJBReference) i.next();

			if (reference.getName().equals(name)) {
				return reference;
			}
		}

		return null;
	}

	public ResourceReference getResourceReference(String name) {
		if (resourceReferences == null) {
			return null;
		}

		Iterator i = resourceReferences.iterator();

		while (i.hasNext()) {
			ResourceReference reference = (ResourceReference) i.next();

			if (reference.getName().equals(name)) {
				return reference;
			}
		}

		return null;
	}

	public ResourceEnvironmentReference getResourceEnvironmentReference(
			String name) {
		if (resourceEnvironmentReferences == null) {
			return null;
		}

		Iterator i = resourceEnvironmentReferences.iterator();

		while (i.hasNext()) {
			ResourceEnvironmentReference reference = (ResourceEnvironmentReference) i
					.next();

			if (reference.getName().equals(name)) {
				return reference;
			}
		}

		return null;
	}

	public String getDefaultDeploymentSubname() {
		return "META-INF";
	}

	public String getAssemblyDescriptorPath() {
		return "META-INF/application-client.xml";
	}

	/**
	 * Unlike the assembly path, this value carries no directory prefix.
	 */
	public String getDeploymentDescriptorPath() {
		return "orion-application-client.xml";
	}

	public EnvironmentEntry getEnvironmentEntry(String name) {
		if (environmentEntries == null) {
			return null;
		}

		Iterator i = environmentEntries.iterator();

		while (i.hasNext()) {
			EnvironmentEntry entry = (EnvironmentEntry) i.next();

			if (entry.getName().equals(name)) {
				return entry;
			}
		}

		return null;
	}

	public String getCallbackHandler() {
		return callbackHandler;
	}

	public void setCallbackHandler(String callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

	/**
	 * Read only by setJndiProperties, so it must be set before deploy to affect the provider URL.
	 */
	public void setIiopEnabled(boolean iiopEnabled) {
		this.m_iiopEnabled = iiopEnabled;
	}

	/**
	 * The PrintWriter has no autoflush, so the explicit flush is needed before the buffer is read.
	 * The bytes are decoded with the platform default charset, and an IOException is printed and
	 * turned into a null result.
	 */
	public String getdeploymentDescriptor() {
		ByteArrayOutputStream output;
		try {
			output = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(output);
			this.writeConfig(pw);
			pw.flush();
			return output.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same as the method above, but for the runtime descriptor, which writeOrionConfig produces.
	 */
	public String getproprietaryDeploymentDescriptor() {
		ByteArrayOutputStream output;
		try {
			output = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(output);
			this.writeOrionConfig(pw);
			pw.flush();
			return output.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

}
