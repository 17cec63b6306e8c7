/*
 * Reads and writes two XML descriptors for a server component: an assembly descriptor found under
 * the component's naming context, and a deployment descriptor kept in a deployment context that is
 * either set explicitly or looked up (and created if missing) as a subcontext. init parses the
 * assembly descriptor, while deployAndInit and initDeployment parse the deployment descriptor and
 * fall back to copyAndDeploy, which copies a default descriptor out of the archive. When no usable
 * deployment exists, the assembly is newer, or the stored deployment-version differs, defaults are
 * applied and the deployment is written back through storeDeployment. After each read or write,
 * initLastModifieds records file timestamps, which isUpdated and isArchiveUpdated later compare to
 * detect changes that update turns into a redeploy. Static helpers resolve the file or
 * modification time of the outermost memory archive that encloses a context.
 */
package com.dorbevel.server;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.SubContext;
import com.dorbevel.naming.archive.ArchiveContext;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.xml.XMLConfig;
import com.oracle.naming.J2EEContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Provides a standardised interface for reading and writing
 * the assembly and deployment descriptors of a server component.
 *
 */
public abstract class ServerComponent extends XMLConfig {

    /**
     * Set only by setDeploymentContext: true when an explicit deployment context was given, which
     * makes copyAndDeploy read the default descriptor from the archive's deployment subname.
     */
    private boolean separateDeploymentContext;
    /**
     * Filled lazily by getDeploymentContext and then returned as is, so a context given to
     * setDeploymentContext replaces the subname lookup. Several methods test this field directly
     * instead of calling the getter, so there its value depends on whether the getter has already
     * run.
     */
    private Context deploymentContext;
    protected String deploymentFileName;
    /**
     * Recorded by initLastModifieds together with deploymentFileLastModified, which is 0 when
     * there is no file; isUpdated compares the two.
     */
    protected File deploymentFile;
    protected long deploymentFileLastModified;
    /**
     * Taken from the deployment-version root attribute; deployAndInit forces an auto-deploy when
     * it is null or differs from the version string it expects.
     */
    protected String deploymentVersion;
    /**
     * Parsed as hexadecimal from the deployment-time root attribute; it keeps its previous value
     * when the text is not valid hex.
     */
    protected long deploymentTime;
    /**
     * When non-null, init reads the assembly descriptor from this filesystem path instead of from
     * the context.
     */
    private String altDD = null;
    /**
     * Set only by setArchiveURL; while it is null, archive polling in isUpdated and
     * isArchiveUpdated is off.
     */
    private java.io.File archiveURLFile; // used for redeployment
    /**
     * Archive timestamp that counts as already seen; it is set in setArchiveURL and refreshed by
     * initLastModifieds.
     */
    private long archiveURLLastModified;
    /**
     * Latest changed archive timestamp seen by isUpdated; a change is only reported once two polls
     * see the same new value.
     */
    private long archiveURLTempLastModified;
    /**
     * Passed to ApplicationServer.autoUnpack by update.
     */
    protected boolean autoUnpack;
    /**
     * When set, update unpacks from this URL instead of getURL, and getRealURL returns it.
     */
    private java.net.URL archiveURL;
    /**
     * When non-null, getPackagedContext returns it in place of the component context.
     */
    private Context packagedContext;

    /**
     * Creates a new <code>ServerComponent</code> instance.
     *
     * @param parent an <code>XMLConfig</code> value
     */
    protected ServerComponent(XMLConfig parent) {
        super(parent);
    }

    /**
     * Get the deploymentContext value.
     *
     * @return Context
     */
    public final Context getDeploymentContext() throws InstantiationException {
        // Resolved once and then cached. Because the field stays null after a failure, the next
        // call tries the lookup again.
        if (deploymentContext == null) {
            // Without a component context there is nothing to derive a deployment directory from,
            // so null is returned and callers must handle it.
            if (getContext() == null)
                return null;

            try {
                // Look up the deployment directory, creating it if missing.

                try {
                    // If the subname exists but is not a Context, the cast fails; that case is
                    // turned into a NamingException, which the outer catch then wraps.
                    deploymentContext = (Context) getContext().lookup(getDefaultDeploymentSubname());
                } catch (javax.naming.NameNotFoundException e) {
                    // If we did not find a directory, create one
                    deploymentContext = getContext().createSubcontext(getDefaultDeploymentSubname());
                } catch (ClassCastException e) {
                    throw new javax.naming.NamingException("Deployment directory " + getDefaultDeploymentSubname() + " was a file");
                }
            } catch (javax.naming.NamingException e) {
                // Every naming failure, including the "was a file" case, reaches the caller as an
                // InstantiationException that keeps only the message.
                throw new InstantiationException("Error creating deployment directory: " + e.getMessage());
            }
        }

        return deploymentContext;
    }

    /**
     * Subclasses that run with a context must override this; the base version throws
     * InternalError, so a missing override fails at first use instead of resolving some default
     * path.
     */
    protected String getDefaultDeploymentSubname() {
        throw new InternalError("Should never get called for " + this);
    }


    public java.io.File getFile(boolean create) throws java.io.IOException {
        // A FileContext or ArchiveContext gives its own file. Otherwise, when create is true, a
        // memory archive's bytes are written to a new temporary ejb-jar*.jar file, and that file
        // is returned. Any other context type with create true raises RuntimeException, and create
        // false returns null.
        try {
            if (getContext() instanceof com.dorbevel.naming.file.FileContext)
                return ((com.dorbevel.naming.file.FileContext) getContext()).getFile();
            else if (getContext() instanceof ArchiveContext)
                return ((ArchiveContext) getContext()).getFile();
            else if (create) {
                File f = File.createTempFile("ejb-jar", ".jar");
                FileOutputStream out = null;
                com.dorbevel.util.ByteString v = null;
                if (getContext() instanceof MemoryArchiveContext)
                    v = ((MemoryArchiveContext) getContext()).getData();

                // v also stays null for any context that is not a memory archive, so this check
                // covers every unsupported type.
                if (v == null)
                    throw new RuntimeException("Unsupported context type: " + getContext().getClass().getName());

                out = new FileOutputStream(f);
                // Only the view's slice is written; for example, offset 10 and length 5 writes
                // bytes 10 through 14 of the backing array.
                out.write(v.data, v.offset, v.length);
                out.close();

                return f;
            } else
                return null;
        } catch (javax.naming.NamingException e) {
            throw new java.io.IOException("NamingException: " + e.getMessage());
        }
    }

    /**
     *
     * @param name
     * @param value
     */
    protected void parseDeploymentRootNodeValue(String name, String value) throws InstantiationException {
        // Handles the two root attributes this class owns and passes every other name to
        // XMLConfig. For example, deployment-time "1a" becomes 26; a malformed value is ignored
        // without an error.
        if (name.equals("deployment-time"))
            try {
                deploymentTime = Long.parseLong(value, 16);
            } catch (NumberFormatException e) {
            }
        else if (name.equals("deployment-version"))
            deploymentVersion = value;
        else
            super.parseDeploymentRootNodeValue(name, value);
    }

    /**
     * Nodes whose names start with '#', such as DOM text and comment nodes, are skipped. Every
     * other node that reaches this base version is rejected, so subclasses must handle their own
     * tags before delegating.
     */
    public void parseMainDeploymentNode(Node node) throws InstantiationException {
        if (node.getNodeName().startsWith("#"))
            return;

        throw new InstantiationException("Unknown tag: " + node.getNodeName());
    }

    /**
     *
     * @exception InstantiationException if an error occurs
     */
    public void init() throws InstantiationException {
        // With no context, the component is a standalone descriptor read from its URL; this path
        // returns early and skips the lookups below.
        if (getContext() == null) {
            try {
                init(getURL());
            } catch (java.io.IOException e) {
                throw new InstantiationException("IO error reading " + this + ": " + e.getMessage());
            }

            return;
        }

        try {
            byte[] buff = null;
            com.dorbevel.util.ByteString v = null;

            try {
                // An alternative descriptor takes precedence over the archive content and is read
                // as a plain file.
                if (getAltDD() != null) {
                    buff = com.dorbevel.io.IOUtils.getContent(new java.io.File(getAltDD()));
                    // The false flag selects assembly parsing; the deployment paths pass true.
                    init(buff, 0, buff.length, false);
                } else {
                    Context context = getContext();

                    // A memory archive hands back a ByteString view without a copy. A missing
                    // entry comes back as null, so it is turned into NameNotFoundException and
                    // reported below as ConfigFileNotFoundException.
                    if (context instanceof MemoryArchiveContext) {
                        v = ((MemoryArchiveContext) context).lookupString(getAssemblyDescriptorPath());

                        if (v == null)
                            throw new NameNotFoundException(getAssemblyDescriptorPath());

                        init(v.data, v.offset, v.length, false);
                    } else {
                        // Use Object here so that a directory found in place of the
                        // descriptor can be reported instead of a plain cast failure

                        Object looked = context.lookup(getAssemblyDescriptorPath());

                        // A directory found at the descriptor path gets its own message. Any other
                        // non-byte result rethrows the ClassCastException, which none of the
                        // catches in this method handle.
                        try {
                            buff = (byte[]) looked;
                        } catch (ClassCastException cce) {
                            if (looked instanceof Context)
                                throw new InstantiationException(getAssemblyDescriptorPath() + " was a directory, not a valid XML file as expected");
                            else
                                throw cce;
                        }

                        init(buff, 0, buff.length, false);
                    }
                }
            } catch (NameNotFoundException e) {
                // Absence gets the dedicated ConfigFileNotFoundException so callers can tell it
                // apart from other naming failures. This catch must come before the
                // NamingException one, because NameNotFoundException is a subclass of it.
                throw new ConfigFileNotFoundException("Unable to find/read assembly info for "
                        + getContext() + " (" + e.getMessage() + ")");
            } catch (NamingException e) {
                throw new InstantiationException("Unable to find/read assembly info for "
                        + getContext() + " (" + e.getMessage() + ")");
            }
        } catch (SAXException e) {
            // Parse and IO failures name both the descriptor path and the context in which it was
            // read.
            throw new InstantiationException("Error parsing " + getAssemblyDescriptorPath()
                    + " in " + getContext() + ": " + e.getMessage());
        } catch (java.io.IOException e) {
            throw new InstantiationException("IO Error parsing " + getAssemblyDescriptorPath()
                    + " in " + getContext() + ": " + e.getMessage());
        }
    }

    /**
     *
     * @exception InstantiationException if an error occurs
     */
    public String initDeployment()
            throws InstantiationException {

        // Returns null when an existing deployment descriptor is parsed. When the descriptor is
        // missing, it returns whatever copyAndDeploy(true) returns, which is either null or a
        // reason string.
        if (ApplicationServer.DEBUG)
            System.out.println("ServerComponent.initDeployment(): begin");

        Context deploymentContext = getDeploymentContext();

        try {
            String dp = getDeploymentDescriptorPath();
            byte[] buff;

            // For a memory archive, the result of the lookup with a leading '/' decides the
            // outcome. When that entry exists, it is parsed from the view and the method returns
            // without setting the read-previous flag.
            if (deploymentContext instanceof MemoryArchiveContext) {
                com.dorbevel.util.ByteString v;

                v = ((MemoryArchiveContext) deploymentContext).lookupString(dp);

                v = ((MemoryArchiveContext) deploymentContext).lookupString('/' + dp);

                if (v != null)
                    return initDeployment(v.data, v.offset, v.length);
            }
            // Used by other context types, and by memory archives that had no entry. The result is
            // cast straight to byte[].
            Object looked = deploymentContext.lookup(dp);

            buff = (byte[]) looked;

            // Set before parsing, so it stays true even if parsing then throws;
            // readPreviousDeploymentDescriptor reports it.
            this._readPreviousDeploymentDescriptor = true;

            return initDeployment(buff, 0, buff.length);
        } catch (javax.naming.NameNotFoundException e) {
            // A missing descriptor is not an error here; the default is copied from the archive
            // instead, and its result is returned.
            return copyAndDeploy(true);
        } catch (NamingException e) {
            String msg = "Unable to find/read deployment info for " + deploymentContext + " (" + e.getMessage() + ")";
            throw new InstantiationException(msg);
        } finally {
            if (ApplicationServer.DEBUG)
                System.out.println("ServerComponent.initDeployment(): end");
        }
    }

    public final String initDeployment(byte[] b) throws InstantiationException {
        // b must be non-null; the whole array is parsed.
        return initDeployment(b, 0, b.length);
    }

    /**
     * Parses the given deployment descriptor data.
     *
     * @param buff  descriptor data
     * @param start offset of the data in the buffer
     * @param end   length of the data
     * @return null once the descriptor has been parsed
     * @exception InstantiationException if the descriptor cannot be parsed
     */
    public String initDeployment(byte[] buff, int start, int end)
            throws InstantiationException {
        if (ApplicationServer.DEBUG)
            System.out.println("ServerComponent.initDeployment(data, 0, " + end + "): begin");

        int xyz = 5;

        // Fetched only so that error messages can name the deployment location.
        Context deploymentContext = getDeploymentContext();

        try {
            try {
                // The true flag selects deployment parsing.
                init(buff, start, end, true);

                if (ApplicationServer.DEBUG)
                    System.out.println("ServerComponent.initDeployment: returning NULL");

                // Success always yields null, which callers treat as "no reason to auto-deploy".
                return null;
            } catch (SAXException e) {
                throw new InstantiationException("Error parsing "
                        + getDeploymentDescriptorPath() + " at " + deploymentContext + ": " + e.getMessage());
            } catch (java.io.IOException e) {
                throw new InstantiationException("Error parsing "
                        + getDeploymentDescriptorPath() + " in " + deploymentContext + ": " + e.getMessage());
            }
        } finally {
            // Timestamps are refreshed in finally, so even a failed parse records the current file
            // times and isUpdated does not report the same change again.
            initLastModifieds();
            int abc = 7;

            if (ApplicationServer.DEBUG)
                System.out.println("ServerComponent.initDeployment(data, 0, " + end + "): end");
        }
    }

    public String copyAndDeploy(boolean rewriteIfFound)
            throws InstantiationException {
        // Acts only when an explicit deployment context was set and the component has a context.
        // In that case it reads the default descriptor from the archive's deployment subname,
        // copies it into the deployment context when rewriteIfFound is true, parses it, and
        // returns null. Every other case, including a missing default, returns "Previous
        // deployment not found", which callers treat as a reason to auto-deploy.
        if (ApplicationServer.DEBUG)
            System.out.println("ServerComponent.copyAndDeploy(" + rewriteIfFound + "): begin");

        try {
            if (isSeparateDeploymentContext() && getContext() != null) {
                // The lookup runs inside the component context rather than through
                // getDeploymentContext, because with a separate deployment context the field
                // points elsewhere.
                Context dContext = (Context) getContext().lookup(getDefaultDeploymentSubname());

                String dp = getDeploymentDescriptorPath();
                if (ApplicationServer.DEBUG)
                    System.out.println("  deploymentDescriptorPath = " + dp);
                // Non-byte data at this path throws ClassCastException, which is not caught here.
                byte[] buff = (byte[]) dContext.lookup(dp);

                if (rewriteIfFound) {
                    // bind rather than rebind: under JNDI rules an already-bound name raises
                    // NameAlreadyBoundException, which ends up as InstantiationException below.
                    getDeploymentContext().bind(getDeploymentDescriptorPath(), buff);

                    // The progress message is best effort; a failure to resolve the names for it
                    // is ignored.
                    try {
                        System.out.println("Copying default deployment descriptor from archive at "
                                + getContext().getNameInNamespace() + '/' + getDefaultDeploymentSubname() + '/' + getDeploymentDescriptorPath()
                                + " to deployment directory "
                                + getDeploymentContext().getNameInNamespace() + "...");
                    } catch (NamingException e) {
                    }
                }

                return initDeployment(buff, 0, buff.length);
            }
        } catch (NameNotFoundException nnfe) {
            // A missing default descriptor is swallowed, and control falls through to the reason
            // string.
            if (ApplicationServer.DEBUG)
                System.out.println("NameNotFoundException: Unable to find/read deployment info for " + deploymentContext + " (" + nnfe.getMessage() + ")");
        } catch (NamingException ne) {
            // Any other naming failure is fatal.
            if (ApplicationServer.DEBUG)
                System.out.println("NamingException: Unable to find/read deployment info for " + deploymentContext + " (" + ne.getMessage() + ")");

            String msg = "Unable to find/read deployment info for " + deploymentContext + " (" + ne.getMessage() + ")";
            throw new InstantiationException(msg);
        } finally {
            if (ApplicationServer.DEBUG)
                System.out.println("ServerComponent.copyAndDeploy(" + rewriteIfFound + "): end--initDeployment");
        }

        if (ApplicationServer.DEBUG)
            System.out.println("ServerComponent.copyAndDeploy(" + rewriteIfFound + "): end--Previous deployment not found");
        // This text matches the default reason in deployAndInit, so both paths report the same
        // thing.
        return "Previous deployment not found";
    }

    protected void parseDeploymentMainNode(Node node) throws InstantiationException {
        // getDeploymentContext returns null only when there is no component context. So a
        // component with a context rejects unknown tags, naming the full descriptor location, and
        // only a context-less component delegates to XMLConfig.
        if (getDeploymentContext() != null)
            throw new InstantiationException("Unknown deployment tag in "
                    + getDeploymentContext() + "/" + getDeploymentDescriptorPath() + ": <" + node.getNodeName() + ">");

        super.parseDeploymentMainNode(node);
    }

    /**
     * Method getAssemblyDescriptorPath
     *
     *
     * @return String
     *
     */
    public String getAssemblyDescriptorPath() {
        // Must be overridden by subclasses that use a context; init, store and initLastModifieds
        // all call it.
        throw new InternalError("Should never get called for " + this);
    }

    /**
     * Method getDeploymentDescriptorPath
     *
     *
     * @return String
     *
     */
    public String getDeploymentDescriptorPath() {
        // Must be overridden alongside getAssemblyDescriptorPath; every deployment read and write
        // calls it.
        throw new InternalError("Should never get called for " + this);
    }

    /**
     * Method setDeploymentURL
     *
     * @param deploymentURL
     *
     * @throws InstantiationException
     * @throws IOException
     *
     */
    public void setDeploymentURL(URL deploymentURL)
            throws InstantiationException, java.io.IOException {
        // Only file URLs are accepted, and the check happens before any filesystem access.
        if (!deploymentURL.getProtocol().equals("file"))
            throw new InstantiationException("deployment-directory attributes must be file URLs");

        File f = new File(deploymentURL.getFile());

        if (!f.exists()) {
            // When the directory is missing, IOUtils.makePath is given a path one level below its
            // canonical form.
            com.dorbevel.io.IOUtils.makePath(new File(f.getCanonicalPath() + File.separator + "dummy"));
        }

        // Goes through setDeploymentContext so the separate-context flag is set as well.
        setDeploymentContext(new com.dorbevel.naming.file.ContentFileContext(f, null));
    }

    /**
     * Method setDeploymentContext
     *
     * @param deploymentContext
     *
     */
    public void setDeploymentContext(Context deploymentContext) {
        // Passing null brings back the lazy subname lookup on the next getDeploymentContext call
        // and clears the separate flag. A non-null context marks the deployment as separate.
        this.deploymentContext = deploymentContext;

        if (deploymentContext == null)
            separateDeploymentContext = false;
        else
            separateDeploymentContext = true;
    }

    /**
     * Method isSeparateDeploymentContext
     *
     *
     * @return boolean
     *
     */
    public final boolean isSeparateDeploymentContext() {
        return separateDeploymentContext;
    }

    /**
     *
     * @exception IOException if an error occurs
     * @exception InstantiationException if an error occurs
     */
    public void deployAndInit()
            throws java.io.IOException, InstantiationException {
        // Parses the deployment descriptor if one exists, otherwise falls back to copyAndDeploy.
        // It then collects a reason to auto-deploy: no descriptor was parsed, the assembly is
        // newer, or the version check fails. With a reason, defaults are applied, the deployment
        // is stored, and postInit runs.
        if (ApplicationServer.DEBUG)
            System.out.println("ServerComponent.deployAndInit(): begin");

        // Components without a context skip deployment entirely.
        if (getContext() == null) {
            if (ApplicationServer.DEBUG)
                System.out.println("com.dorbevel.server.ServerComponent.deployAndInit(): got a NULL context, returning");
            return;
        }

        // The reason starts set and is cleared only after a successful parse.
        String deploymentReason = "Previous deployment not found";

        try {
            Context deploymentContext = getDeploymentContext();

            // In a memory archive, a missing entry leaves the reason set without calling
            // copyAndDeploy. For other contexts, a missing entry throws NameNotFoundException and
            // goes down the copy path instead.
            if (deploymentContext instanceof MemoryArchiveContext) {
                com.dorbevel.util.ByteString v;

                v = ((MemoryArchiveContext) deploymentContext).lookupString(getDeploymentDescriptorPath());

                if (v != null) {
                    if (ApplicationServer.DEBUG)
                        System.out.println("com.dorbevel.server.ServerComponent.deployAndInit(): got a non-NULL DeploymentDescriptorPath, calling init() and setting deploymentReason NULL");

                    init(v.data, v.offset, v.length, true);
                    deploymentReason = null;

                } else {
                    if (ApplicationServer.DEBUG)
                        System.out.println("com.dorbevel.server.ServerComponent.deployAndInit(): got a NULL DeploymentDescriptorPath");
                }
            } else {
                if (ApplicationServer.DEBUG)
                    System.out.println("com.dorbevel.server.ServerComponent.deployAndInit(): Not a MemoryArchive Context, got a DeploymentDescriptorPath, calling init() and setting deploymentReason NULL");

                byte[] buff = (byte[]) deploymentContext.lookup(getDeploymentDescriptorPath());
                init(buff, 0, buff.length, true);
                deploymentReason = null;
            }
        } catch (NameNotFoundException e) {
            if (ApplicationServer.DEBUG)
                System.out.println("com.dorbevel.server.ServerComponent.deployAndInit(): Caught NameNotFoundException, calling copyAndDeploy()");

            // Null if a default descriptor was found and parsed; otherwise the reason string.
            deploymentReason = copyAndDeploy(true);
        } catch (NamingException e) {
            throw new InstantiationException("Unable to find/read deployment info for "
                    + getDeploymentContext() + " (" + e.getMessage() + ")");
        } catch (SAXException e) {
            throw new InstantiationException("Error parsing "
                    + getDeploymentDescriptorPath() + " at " + getDeploymentContext() + ": " + e.getMessage());
        } catch (java.io.IOException e) {
            throw new InstantiationException("Error parsing "
                    + getDeploymentDescriptorPath() + " in " + getDeploymentContext() + ": " + e.getMessage());
        } finally {
            if (ApplicationServer.DEBUG)
                System.out.println("com.dorbevel.server.ServerComponent.deployAndInit(): In finally, calling initLastModifieds()");
            // Timestamps are refreshed whatever the outcome, including failures.
            initLastModifieds();
        }

        // Timestamps are compared only when both contexts can report them. Both times are cut to
        // whole seconds, so an assembly at 5999 ms and a deployment at 5000 ms both give 5 and
        // count as current. Only a deployment that is strictly older in seconds, for example 4
        // against 5, sets "Assembly had been updated".
        if (deploymentReason == null &&
                getContext() instanceof LastModifiedContainer &&
                (this.deploymentContext == null || this.deploymentContext instanceof LastModifiedContainer)) {
            long assemblyLastModified = getLastModified((LastModifiedContainer) getContext(), getAssemblyDescriptorPath());
            long deploymentLastModified;

            deploymentLastModified = getLastModified((LastModifiedContainer) deploymentContext, getDeploymentDescriptorPath()) / 1000;

            long am = assemblyLastModified / 1000;

            if (deploymentLastModified <= am && deploymentLastModified < am &&
                    deploymentLastModified < am)
                deploymentReason = "Assembly had been updated";
        }

        // This runs even when the checks above cleared the reason. A descriptor that has no
        // deployment-version attribute, or a different value, is always redeployed.
        if (getDeploymentVersion() == null || !("10.1.2.0.2".equals(getDeploymentVersion())))
            deploymentReason = "New server version detected";

        if (deploymentReason != null) {
            System.out.println("Auto-deploying " + this + " (" + deploymentReason + ")...");

            // The order matters: defaults are filled in first, storeDeployment then writes them,
            // and postInit runs after the descriptor has been stored.
            initDefaultSettings();

            storeDeployment();

            postInit();
        }

        if (ApplicationServer.DEBUG)
            System.out.println("ServerComponent.deployAndInit(): end");
    }

    /**
     * Resolves the file behind the given context; for memory archives the
     * outermost enclosing archive is used.
     */
    public static File getFile(Context context, String path) {
        // A chain of SubContexts is followed to the context it finally wraps; if that is a memory
        // archive, the archive is used instead.
        if (context instanceof SubContext) {
            SubContext sc = (SubContext) context;
            while (sc.getContext() instanceof SubContext)
                sc = (SubContext) sc.getContext();

            if (sc.getContext() instanceof MemoryArchiveContext)
                context = sc.getContext();
        }

        if (context instanceof MemoryArchiveContext) {
            MemoryArchiveContext mac = (MemoryArchiveContext) context;

            // Climbs outward: a parent memory archive, or a parent SubContext chain that ends in
            // one, is followed until neither applies. An archive nested inside another archive
            // therefore resolves to the outer one.
            while (true) {
                if (mac.getParent() instanceof MemoryArchiveContext) {
                    mac = (MemoryArchiveContext) mac.getParent();
                    continue;
                }
                if (mac.getParent() instanceof SubContext) {
                    SubContext sc = (SubContext) mac.getParent();
                    while (sc.getContext() instanceof SubContext)
                        sc = (SubContext) sc.getContext();

                    if (sc.getContext() instanceof MemoryArchiveContext) {
                        mac = (MemoryArchiveContext) sc.getContext();
                        continue;
                    }
                }
                break;
            }

            // For a memory archive the path argument is ignored, and the archive's own file is
            // returned.
            return ContextUtils.getFile(mac, false);
        }

        // Otherwise the file for the given path inside the context is returned.
        return ContextUtils.getFile(context, path, false);
    }

    public static long getLastModified(LastModifiedContainer lmc,
                                       String filename) throws java.io.IOException {

        // Walks the same SubContext and archive chain as getFile(Context, String).
        if (lmc instanceof SubContext) {
            SubContext sc = (SubContext) lmc;
            while (sc.getContext() instanceof SubContext)
                sc = (SubContext) sc.getContext();

            if (sc.getContext() instanceof MemoryArchiveContext)
                lmc = (LastModifiedContainer) sc.getContext();
        }

        if (lmc instanceof MemoryArchiveContext) {
            // look at the outermost enclosing archive

            MemoryArchiveContext mac = (MemoryArchiveContext) lmc;

            while (true) {
                if (mac.getParent() instanceof MemoryArchiveContext) {
                    mac = (MemoryArchiveContext) mac.getParent();
                    continue;
                }
                if (mac.getParent() instanceof SubContext) {
                    SubContext sc = (SubContext) mac.getParent();
                    while (sc.getContext() instanceof SubContext)
                        sc = (SubContext) sc.getContext();

                    if (sc.getContext() instanceof MemoryArchiveContext) {
                        mac = (MemoryArchiveContext) sc.getContext();
                        continue;
                    }
                }
                break;
            }

            // The filename is ignored here, so every entry of a nested archive reports the
            // outermost archive's time.
            return mac.getLastModified();

        }

        // Other containers report a time for the individual entry.
        return lmc.getLastModified(filename);
    }

    /**
     *
     * @exception java.io.IOException if an error occurs
     */
    public void store() throws java.io.IOException {
        // Always passes true, so the timestamps are copied and refreshed as well.
        store(true);
    }

    public byte[] getConfigContent() throws IOException {
        // Serializes the assembly descriptor through writeConfig in the document encoding.
        ByteArrayOutputStream orionDescriptorOut = new ByteArrayOutputStream();

        PrintWriter orionDescriptorWriter =
                new PrintWriter(new OutputStreamWriter(orionDescriptorOut, getDocumentEncoding()));

        writeConfig(orionDescriptorWriter);

        // The flush pushes the PrintWriter and OutputStreamWriter buffers into the byte stream;
        // without it, the returned array could be short.
        orionDescriptorWriter.flush();

        return orionDescriptorOut.toByteArray();
    }

    public byte[] getDeploymentContent() throws IOException {
        // Same as getConfigContent, but serializes the deployment descriptor through
        // writeOrionConfig.
        ByteArrayOutputStream orionDescriptorOut = new ByteArrayOutputStream();

        PrintWriter orionDescriptorWriter =
                new PrintWriter(new OutputStreamWriter(orionDescriptorOut, getDocumentEncoding()));

        writeOrionConfig(orionDescriptorWriter);

        orionDescriptorWriter.flush();

        return orionDescriptorOut.toByteArray();
    }

    /**
     * Method store
     *
     *
     * @exception IOException
     *
     */
    public void store(boolean setLastModified) throws java.io.IOException {
        // Context-less components delegate to XMLConfig.store, and setLastModified has no effect.
        if (getContext() == null) {
            super.store();
            return;
        }

        // The content is serialized before any naming work, so a failure in writeConfig leaves the
        // context unchanged.
        byte[] orionDescriptorData = getConfigContent();

        try {
            String prospectivePath = getAssemblyDescriptorPath();

            // For a path such as "a/b/c.xml", the parent "a/b" is created first. Creation errors,
            // such as the parent already existing, are ignored, and rebind decides the outcome.
            if (prospectivePath.indexOf("/") >= 0)
                try {
                    getContext().createSubcontext(prospectivePath.substring(0,
                            prospectivePath.lastIndexOf('/')));
                } catch (NamingException e) {
                }

            getContext().rebind(getAssemblyDescriptorPath(),
                    orionDescriptorData);

            // Copies the deployment descriptor's time onto the assembly descriptor, so the seconds
            // comparison in deployAndInit does not see the assembly as newer after this write. IO
            // failures are ignored. A failure in getDeploymentContext becomes an IOException
            // below.
            if (setLastModified)
                if (getContext() instanceof LastModifiedContainer &&
                        (deploymentContext == null || deploymentContext instanceof LastModifiedContainer))
                    try {
                        ((LastModifiedContainer) getContext())
                                .setLastModified(getAssemblyDescriptorPath(),
                                        getLastModified((LastModifiedContainer) getDeploymentContext(),
                                                getDeploymentDescriptorPath()));
                    } catch (IOException e) {
                    }
        } catch (NamingException e) {
            // The message includes the context name when it can be resolved; if resolving the name
            // itself fails, a message without the name is thrown.
            try {
                throw new java.io.IOException("Error writing descriptor '"
                        + getAssemblyDescriptorPath() + "' at '"
                        + getContext().getNameInNamespace()
                        + "': " + e.getMessage());
            } catch (NamingException ne) {
                throw new java.io.IOException("Error writing descriptor '"
                        + getAssemblyDescriptorPath()
                        + "': " + e.getMessage());
            }
        } catch (InstantiationException e) {
            throw new java.io.IOException("Error reading directory: " + e.getMessage());
        }

        try {
            // Timestamps are refreshed only when setLastModified is true.
            if (setLastModified)
                initLastModifieds();
        } catch (InstantiationException e) {
            throw new java.io.IOException(e.getMessage());
        }
    }

    /**
     * Hook for subclasses: returning true makes a context-less storeDeployment write the
     * deployment content to the URL instead of calling store.
     */
    protected boolean storeDeploymentIfStandalone() {
        return false;
    }

    /**
     * Method storeDeployment
     *
     *
     * @exception InstantiationException
     * @exception IOException
     *
     */
    public void storeDeployment() throws java.io.IOException, InstantiationException {
        // Without a context there is no separate deployment location, so either the URL or store
        // is used.
        if (getContext() == null) {
            if (storeDeploymentIfStandalone())
                com.dorbevel.io.IOUtils.writeContent(getURL(),
                        getDeploymentContent());
            else
                store();

            return;
        }

        byte[] orionDescriptorData = getDeploymentContent();

        try {
            getDeploymentContext().rebind(getDeploymentDescriptorPath(),
                    orionDescriptorData);

            // Mirrors store: the deployment descriptor receives the assembly descriptor's time, so
            // both match and deployAndInit will not auto-deploy again because of this write.
            if (getContext() instanceof LastModifiedContainer
                    && (deploymentContext == null || deploymentContext instanceof LastModifiedContainer))
                ((LastModifiedContainer) deploymentContext).
                        setLastModified(getDeploymentDescriptorPath(),
                                getLastModified((LastModifiedContainer) getContext(), getAssemblyDescriptorPath()));
        } catch (NamingException e) {
            throw new InstantiationException("Error writing orion-descriptor: "
                    + e.getMessage());
        }

        // Refreshed after the write so isUpdated does not flag the component's own change.
        initLastModifieds();
    }

    /**
     * Method initLastModifieds
     *
     *
     * @exception InstantiationException
     *
     */
    public void initLastModifieds() throws InstantiationException {
        // Context-less components are handled by XMLConfig.
        if (getContext() == null) {
            super.initLastModifieds();
            return;
        }

        // When the descriptor path has no file of its own, the context's own file is used instead,
        // so changes to the containing archive are still noticed.
        file = ContextUtils.getFile(getContext(),
                getAssemblyDescriptorPath(), false);

        if (file == null)
            file = ContextUtils.getFile(getContext(), false);

        deploymentFile = ContextUtils.getFile(getDeploymentContext(),
                getDeploymentDescriptorPath(), false);

        // 0 stands for "no file"; isUpdated skips a null deploymentFile anyway.
        if (deploymentFile != null)
            deploymentFileLastModified = deploymentFile.lastModified();
        else
            deploymentFileLastModified = 0;


        if (file != null)
            lastModified = file.lastModified();
        else
            lastModified = 0;

        // The archive timestamp is refreshed only when an archive URL has been set.
        if (archiveURLFile != null)
            archiveURLLastModified = archiveURLFile.lastModified();
    }

    /**
     * Method initDefaultSettings
     *
     *
     * @exception InstantiationException
     *
     */
    public void initDefaultSettings() throws InstantiationException {
    }

    public String getDeploymentVersion() {
        return deploymentVersion;
    }

    public void setArchiveURL(URL url) {
        // url must be non-null. The timestamp is captured at once, so isArchiveUpdated starts out
        // false; File.lastModified gives 0 for a missing file.
        archiveURL = url;
        archiveURLFile = new File(url.getFile());
        archiveURLLastModified = archiveURLFile.lastModified();
    }

    public void update() throws InstantiationException {
        // Unpacks from archiveURL, or from getURL when none is set, and switches to the resulting
        // URL. It then re-reads the assembly descriptor and, if a context exists, redeploys.
        // Timestamps are refreshed in finally even on failure.
        try {
            java.net.URL url = ApplicationServer.autoUnpack
                    (archiveURL == null ? getURL() : archiveURL,
                            autoUnpack, logger);

            setURL(url);

            init();

            if (getContext() != null)
                redeploy();

        } finally {
            initLastModifieds();
        }
    }

    protected void redeploy() throws InstantiationException {
        // Hook that subclasses can override; by default it re-reads the deployment descriptor.
        initDeployment();
    }

    public java.net.URL getRealURL() {
        if (archiveURL != null)
            return archiveURL;
        else
            return getURL();
    }

    public boolean isUpdated() {
        // Polling can be turned off globally through POLL_FILES.
        if (POLL_FILES == false)
            return false;

        // An archive change must be confirmed across two polls. For example, with 100 recorded, a
        // poll that sees 200 stores 200 and goes on. A later poll still seeing 200 returns true,
        // while a poll seeing 250 stores that value and waits again. An unconfirmed change falls
        // through to the file checks below.
        if (archiveURLFile != null && archiveURLFile.lastModified() != archiveURLLastModified) {
            if (this.archiveURLTempLastModified == archiveURLFile.lastModified())
                // the archive has not changed since the previous poll
                return true;
            else
                this.archiveURLTempLastModified = archiveURLFile.lastModified();
        }

        // Changes to the assembly or deployment file are reported at once, without confirmation.
        if (file != null && file.lastModified() != lastModified)
            return true;

        if (deploymentFile != null &&
                deploymentFile.lastModified() != deploymentFileLastModified)
            return true;

        return false;
    }

    /**
     * @return the url to the deployment directory, or the deployment file if
     *         there is no such directory.
     */
    public URL getDeploymentURL() {
        // Prefers the file behind the deployment context field, then the file behind the component
        // context. When neither resolves, it falls back to getURL.
        if (deploymentContext != null && getContext() != null) {
            java.io.File deploymentFile = null;

            try {
                deploymentFile = ContextUtils.getFile(deploymentContext, false);

                java.net.URL url = deploymentFile == null ? null : deploymentFile.toURL();
                if (url != null)
                    return url;
            } catch (java.io.IOException ignored) {
            }
        } else if (getContext() != null) {
            java.io.File bundleFile = ContextUtils.getFile(getContext(), false);

            try {
                if (bundleFile != null)
                    return bundleFile.toURL();

            } catch (java.net.MalformedURLException e) {
            }
        }

        return getURL();
    }

    /**
     * Method writeOrionConfig
     *
     *
     * @param writer
     *
     * @exception IOException
     *
     */
    public abstract void writeOrionConfig(PrintWriter writer)
            throws java.io.IOException;

    protected void handleParserError(String problems, boolean deployment)
            throws SAXException, java.io.IOException, InstantiationException {
        // The problems are rethrown as a SAXException unless both validate and REWRITE_MISFORMED
        // are set. Otherwise the descriptor is reparsed, the problems and the rewritten form are
        // printed to stderr, and an answer is read from stdin.
        try {
            if (!(validate && REWRITE_MISFORMED))
                throw new SAXException(problems);

            // Validation is turned off before reparsing so that the reparse does not come back
            // here; the inner finally turns it back on.
            validate = false;

            try {
                if (getContext() == null) {
                    byte[] data =
                            com.dorbevel.io.IOUtils.getContent(getURL());
                    // Context-less components are re-read from their URL with the same deployment
                    // flag.
                    init(data, 0, data.length, deployment);
                } else if (deployment)
                    initDeployment();
                else
                    init();

                if (getContext() == null)
                    System.err.println("The following errors occured processing "
                            + getURL() + ":");
                else
                    System.err.println("The following errors occured processing "
                            + (deployment ?
                            getDeploymentContext() + "/" + getDeploymentDescriptorPath() :
                            getContext() + "/" + getAssemblyDescriptorPath()) + ":");

                System.err.println(problems);

                System.err.println("Rewrite it to look like this?");

                PrintWriter out = new PrintWriter(System.err, true);

                if (deployment)
                    writeOrionConfig(out);
                else
                    writeConfig(out);

                out.println();
                out.flush();

                System.err.println("Yes/No?");

                BufferedReader in = new BufferedReader(new java.io.InputStreamReader(System.in));
                boolean rewrite = false;

                try {
                    // readLine returns null at end of input, and the NullPointerException that
                    // follows is caught, so a closed stdin counts as "no". Any answer starting
                    // with y or Y counts as "yes".
                    rewrite = in.readLine().toLowerCase().startsWith("y");
                } catch (NullPointerException e) {
                }

                // The rewrite goes to the same kind of location the descriptor was read from: the
                // URL without a context, the contexts otherwise.
                if (rewrite) {
                    if (getContext() == null) {
                        if (deployment)
                            storeDeploymentToURL();
                        else
                            storeToURL();
                    } else if (deployment)
                        storeDeployment();
                    else
                        store();

                    System.out.println("Config updated...");

                    // Timestamps are refreshed so the rewrite is not later reported as an update.
                    initLastModifieds();
                } else
                    throw new SAXException(problems);
            } finally {
                validate = true;
            }
        } finally {
            // Problems are reset whichever branch was taken, including the rethrow.
            resetProblems();
        }
    }

    public boolean isArchiveUpdated() {
        // Unlike isUpdated, this reports a changed archive timestamp at once, without the two-poll
        // confirmation.
        if (archiveURLFile == null)
            return false;

        return archiveURLFile.lastModified() != archiveURLLastModified;
    }

    public URL getArchiveURL() {
        return archiveURL;
    }

    public void storeDeploymentToURL() throws java.io.IOException {
        // The file is preferred; otherwise output goes through the URL connection's output stream.
        if (file == null && getURL() == null)
            throw new IOException("No URL specified to store this configuration to");

        OutputStream out;

        if (file != null)
            out = new FileOutputStream(file);
        else
            out = getURL().openConnection().getOutputStream();

        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, getDocumentEncoding()));
        writeOrionConfig(pw);
        pw.close();
        out.close();

        try {
            // Refreshed so that isUpdated does not report this write.
            initLastModifieds();
        } catch (InstantiationException e) {
            throw new IOException(e.getMessage());
        }
    }

    public Context getPackagedContext() {
        // Falls back to the component context when no packaged context was set.
        if (packagedContext != null)
            return packagedContext;

        return getContext();
    }

    public void setPackagedContext(Context packagedContext) {
        this.packagedContext = packagedContext;
    }

    public void setAltDD(String altDD) {
        this.altDD = altDD;
    }

    public String getAltDD() {
        return this.altDD;
    }

    public URL getPackagedURL() {
        return getURL();
    }

    public long getDeploymentFileLastModified() throws InstantiationException, IOException {
        // Returns 0 when the deployment context cannot report times; this includes a null context,
        // for which instanceof is false.
        if (getDeploymentContext() instanceof LastModifiedContainer) {
            LastModifiedContainer deploymentLMC = (LastModifiedContainer) getDeploymentContext();

            return deploymentLMC.getLastModified(getDeploymentDescriptorPath());
        }

        return 0L;
    }

    /**
     * Set only by initDeployment when an existing descriptor was read through a regular lookup;
     * never reset.
     */
    private boolean _readPreviousDeploymentDescriptor = false;

    public static void setEnvironmentEntry(ServerComponent serverComponent,
                                           String entryName, Object value,
                                           EnvironmentEntry entry,
                                           Context deployment)
            throws InstantiationException, IOException {
        // entry must be non-null, and value must be non-null as well, because toString is called
        // on it.
        if (entry == null)
            throw new InstantiationException("No such environment entry: '" + entryName + "'");

        Object oldValue = entry.getValue();

        // The runtime value is set from the string form, then read back as a typed value, so a
        // string that fails conversion surfaces as an InstantiationException here.
        entry.setRuntimeValue(value.toString());

        Object newValue;

        try {
            newValue = entry.getValue();
        } catch (InstantiationException e) {
            // On a conversion failure, the string form of the previous typed value is restored
            // before the error is rethrown.
            entry.setRuntimeValue(oldValue.toString());
            throw e;
        }

        // deployment must be a J2EEContext, or the cast throws ClassCastException. The new value
        // is bound under entryName.
        try {
            ((J2EEContext) deployment).backDoorRebind(entryName, newValue);
        } catch (NamingException e) {
            throw new InstantiationException("Naming error: " + e);
        }

        // Persists the changed deployment through storeDeployment, which also refreshes
        // timestamps.
        serverComponent.storeDeployment();
    }

    public boolean readPreviousDeploymentDescriptor() {
        // True only after initDeployment has parsed an existing deployment descriptor through a
        // regular lookup.
        return this._readPreviousDeploymentDescriptor;
    }
}
