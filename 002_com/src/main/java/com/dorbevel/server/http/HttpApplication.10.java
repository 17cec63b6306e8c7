package com.dorbevel.server.http;

import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ejb.EJBInputStream;
import com.dorbevel.server.ejb.EJBOutputStream;
import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.StringUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import javax.naming.Context;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;
import oracle.jsp.parse.tldcache.TldUtil;

public class HttpApplication
        implements HttpSessionContext,
                   ServletContext,
                   ContextContainer,
                   JSPPageCompilationContext,
                   AttributeContainer {
    public static final boolean PERSISTENCE_DEBUG = ClusteredHttpService.DEBUG;

    /**
     * A container for the configuration of this HttpApplication
     */
    HttpApplicationConfig config;

    /**
     * List of IDs of sessions to be invalidated in this application.
     */
    protected ArrayList invalidateSessions = new ArrayList( 3 );

    /**
     * The Application to which this HttpApplication is linked.
     */
    protected Application            application;
    protected String                 defaultCharSet;
    protected File                   jspCacheFile;
    protected int                    jspTldCacheLevel;
    protected final HashMap          jspPages                    = new HashMap();
    protected File                   libraryContextFile;
    protected FileDependency[]       libraryContextContent;
    protected int                    libraryContextCheckCount;
    protected File                   tldContextFile;
    protected FileDependency[]       tldContextContent;
    protected int                    tldContextCheckCount;
    protected boolean                development;
    String                           beansClasspath;
    protected TagLibraryStorage      tagLibraryStorage;
    ClusteredHttpService             clusterService;
    Map                              sessions                    = new HashMap();
    HttpSite                         site;
    String                           name;
    Map                              attributes                  = new HashMap();
    private ClassLoader              fLoader;
    protected RequestDispatcherCache[] requestDispatcherCache    = new RequestDispatcherCache[10];
    private NounIntf                 noun;
    private PhaseEventIntf           resolveServletPhase;
    protected NounIntf               webNoun;
    protected NounIntf               servletsNoun;
    PhaseEventIntf                   processRequestPhase;
    PhaseEventIntf                   contextProcessRequestPhase;
    PhaseEventIntf                   resolveContextPhase;
    PhaseEventIntf                   parseRequestPhase;
    PhaseEventIntf                   sessionActivationPhase;
    private Map filterInstances;

    /*
     * Translates __jspPage class names found in a stack trace into the
     * paths of the JSP pages, and appends the JSP page line that matches
     * the generated Java line number where one is known.
     */
    public String jspPageNameEncode(String s, JSPPage overridingPage) {
        // Text without a __jspPage class name is returned unchanged. Otherwise every line is
        // rebuilt and ends with the platform line separator.
        if (s.indexOf("__jspPage") < 0)
            return s;

        String lineSep = System.getProperty("line.separator");

        StringBuffer sb = new StringBuffer();

        // This splits on CR, LF and the platform separator, so empty lines are dropped from the
        // result.
        for (StringTokenizer st = new StringTokenizer(s, "\r\n" + lineSep); st.hasMoreElements(); ) {
            String line = st.nextToken();
            if (s.indexOf("__jspPage") >= 0) {
                JSPPage thePage = null;
                String theName = null;
                int theLine = -1;

                // These delimiters split a stack frame into class-name tokens and the line number.
                StringTokenizer linest = new StringTokenizer(line, ":() .-/\\");
                boolean first = true;
                while (linest.hasMoreElements()) {
                    String tok = linest.nextToken();

                    // Only the first numeric token counts as the line number, and a token that
                    // fails to parse is ignored. A number as the very first token is credited to
                    // overridingPage. Tokens are never empty, so charAt(0) is safe here.
                    if (Character.isDigit(tok.charAt(0)) && theLine < 0) {
                        try {
                            theLine = Integer.parseInt(tok);

                            if (first && overridingPage != null) {
                                theName = overridingPage.requestURI;
                                thePage = overridingPage;
                            }
                        }
                        catch (Throwable t) {}
                    }
                    else if (tok.indexOf("__jspPage") >= 0) {
                        // overridingPage is matched by class name before jspPages is searched.
                        if (overridingPage != null && tok.equals(overridingPage.pageClassName)) {
                            theName = overridingPage.requestURI;
                            thePage = overridingPage;
                        }
                        else {
                            // jspPages is guarded by its own monitor. If several pages share the
                            // class name, the last one found wins, and its map key becomes the
                            // shown name.
                            synchronized (jspPages) {
                                Iterator iter = jspPages.entrySet().iterator();
                                while (iter.hasNext()) {
                                    Map.Entry entry = (Map.Entry)iter.next();

                                    Object test = entry.getValue();
                                    if (!(test instanceof JSPPage))
                                        continue;  // skip entries that are not pages

                                    JSPPage currentPage = (JSPPage)entry.getValue();
                                    if (currentPage.pageClassName.equals(tok)) {
                                        theName = entry.getKey().toString();
                                        thePage = currentPage;
                                    }
                                }
                            }
                        }
                    }

                    first = false;
                }

                if (thePage != null) {
                    if (theLine > 0) {
                        // The generated line maps to a JSP line. For example, generated line 42
                        // mapped to JSP line 7 appends " (JSP page line 7)". A result of 0 or less
                        // adds nothing.
                        int jspLine = thePage.getJSPLine(theLine);

                        if (jspLine > 0)
                            line = line + " (JSP page line " + jspLine + ")";
                    }

                    // The class name is replaced after the suffix is added, so the suffix is never
                    // changed.
                    line = StringUtils.replace(line, thePage.pageClassName, theName);
                }
            }

            sb.append(line);
            sb.append(lineSep);
        }

        return sb.toString();
    }

    public ClassLoader getClassLoader() {
        return fLoader;
    }

    /**
     * Check whether this HttpApplication is updated.
     */
    public synchronized boolean isUpdated() {
        // The || short-circuits, so when the library check reports an update, isTldUpdated is not
        // called and its counter does not advance on that call.
        return isLibUpdated() || isTldUpdated();
    }

    /**
     * Check whether the library directory of this HttpApplication was updated.<br>
     * The check is only made on every sixth call; the other calls return false.
     */
    public boolean isLibUpdated() {
        // skip the check on the first five calls
        if (libraryContextCheckCount++ < 5)
            return false;

        // The counter is post-incremented, so after this reset calls see 0 to 4 and return false.
        // The sixth call sees 5 and runs the real check.
        libraryContextCheckCount = 0;

        // let the hit counts of cached request dispatchers decay
        if (requestDispatcherCache != null) {
            // The cache array is fixed at 10 slots, and the scan stops at the first null slot, so
            // filled entries must sit together from index 0. Hits drop by one per check and never
            // go below zero.
            for (int i = 0; i < 10; i++) {
                RequestDispatcherCache cachedItem = requestDispatcherCache[i];

                if (cachedItem == null)
                    break;
                else if (cachedItem.hits > 0)
                    cachedItem.hits--;
            }
        }

        // check if lib files have been changed
        if (libraryContextFile != null) {
            // no recorded content: updated if the lib dir exists now
            if (libraryContextContent == null)
                return libraryContextFile.exists();
            else {
                // lib dir existed before, but doesn't any more
                if (!libraryContextFile.exists())
                    return true;

                // The comparison is positional: the count, order, files and modification times
                // must all match the recorded content. If listFiles returns null, the directory is
                // not reported as updated.
                File[] list = libraryContextFile.listFiles();

                if (list != null && list.length != libraryContextContent.length)
                    return true;

                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        if (libraryContextContent == null || libraryContextContent[i] == null)
                            return true;

                        if (!list[i].equals(libraryContextContent[i].file))
                            return true;
                        else if (list[i].lastModified() != libraryContextContent[i].lastModified)
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check whether the TLD files of this HttpApplication were updated.<br>
     * The check is only made on every sixth call; the other calls return false.
     */
    public boolean isTldUpdated() {
        // A TLD cache level above 1 turns this check off entirely, and the counter is not
        // advanced.
        if (jspTldCacheLevel > 1)
            return false;

        // skip the check on the first five calls
        if (tldContextCheckCount++ < 5)
            return false;

        tldContextCheckCount = 0;

        // check if TLD files have been changed
        if (tldContextFile != null) {
            // no recorded content: updated if the TLD dir exists now
            if (tldContextContent == null)
                return tldContextFile.exists();
            else {
                // TLD dir existed before, but doesn't any more
                if (!tldContextFile.exists())
                    return true;

                // This uses the same positional comparison as the library directory, over the TLD
                // files listed for the current cache level.
                File[] list = TldUtil.listUnjarredTldFiles(tldContextFile, jspTldCacheLevel);

                if (list != null && list.length != tldContextContent.length)
                    return true;

                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        if (tldContextContent == null || tldContextContent[i] == null)
                            return true;

                        if (!list[i].equals(tldContextContent[i].file))
                            return true;
                        else if (list[i].lastModified() != tldContextContent[i].lastModified)
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Clears this application's cache.
     */
    public void flushCache() {
        // The field is read once into a local, so the null check and the cast use the same loader.
        ClassLoader loader = fLoader;
        // only context class loaders are flushed
        if (loader != null && loader instanceof ContextClassLoader)
            ((ContextClassLoader)loader).flushCache();

        if (tagLibraryStorage != null)
            tagLibraryStorage.flushCache();
    }

    /**
     * Sets an attribute on the session with the given ID, if it exists.
     */
    public void setSessionAttribute(String sessionID, String name, Object value) {
        HttpSession session;
        // Only the map lookup holds this lock. setAttribute runs outside it.
        synchronized (this) {
            session = (HttpSession)sessions.get(sessionID);
        }
        if (session != null)
            session.setAttribute(name, value);
    }

    /**
     * Invalidates the existing sessions with the given IDs.
     */
    public void invalidateSessions(Collection sessionIDs) {
        for (Iterator iter = sessionIDs.iterator(); iter.hasNext(); ) {
            HttpSession session;
            synchronized (this) {
                // IDs that match no session are skipped.
                session = (HttpSession)sessions.get(iter.next());
            }
            if (session != null)
                session.invalidate();
        }
    }

    public synchronized DorbevelFilterConfig getFilterConfig(FilterDescriptor fd)
            throws InstantiationException, ServletException {
        if (filterInstances == null)
            filterInstances = new HashMap();

        DorbevelFilterConfig fc = (DorbevelFilterConfig)filterInstances.get(fd.getName());
        if (fc != null)
            return fc;

        fc = new DorbevelFilterConfig(this, fd.hasInitParameters() ? fd.getInitParameters() : null, fd.getName(), fd);

        try {
            // The filter class is loaded and initialized through this application's loader.
            Class cls = Class.forName(fd.getClassName(), true, getClassLoader());

            javax.servlet.Filter servlet = (javax.servlet.Filter)cls.newInstance();
            fc.instance = servlet;

            // Development mode records the class and source files with their modification times.
            // It sets the next check time 2000 past HttpDateFormat.currentTimeLong.
            if (development) {
                fc.file = getClassFile(cls, false);
                fc.sourceFile = getClassFile(cls, true);
                if (fc.file != null)
                    fc.lastModified = fc.file.lastModified();
                if (fc.sourceFile != null)
                    fc.sourceLastModified = fc.sourceFile.lastModified();
                fc.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000;
            }

            // init runs before the config is cached. If it throws, nothing is stored, and the next
            // call builds a new instance.
            servlet.init(fc);
        }
        catch (IllegalAccessException iae) {
            // Each load failure is rethrown as an InstantiationException that names the filter and
            // its class.
            throw new InstantiationException("Error loading filter '" + fd.getDisplayName() + "', filter-class '"
                                             + fd.getClassName() + "' could not be" + " instantiated due to"
                                             + " access problems: " + iae.getMessage());
        }
        catch (ClassNotFoundException cnfe) {
            throw new InstantiationException("Error loading filter '" + fd.getDisplayName() + "', filter-class '"
                                             + fd.getClassName() + "' not found");
        }
        catch (ClassCastException cce) {
            throw new InstantiationException("Specified filter-class for"
                                             + " filter '" + fd.getDisplayName() + "' does not implement"
                                             + " javax.servlet.Filter: " + fd.getClassName());
        }
        catch (InstantiationException ie) {
            throw new InstantiationException("Unable to instantiate filter class '" + fd.getClassName() + "': "
                                             + ie.getMessage());
        }

        // There is one config per filter name. Later calls with the same name return this
        // instance, whatever the descriptor holds.
        filterInstances.put(fd.getName(), fc);

        return fc;
    }

    // Not implemented; always returns null.
    public DorbevelFilterConfig getFilterConfig(FilterDescriptor[] fd, int length) throws InstantiationException {
        return null;
    }

    public void readState(InputStream stream) throws IOException, ClassNotFoundException {
        if (PERSISTENCE_DEBUG)
            System.out.println("HttpApplication.readState()");
        Map sessions = this.sessions;

        // The read order mirrors writeState: version 1, session count, sessions, replicate flag,
        // then attributes if the flag is set.
        int compat = IOUtils.readCompressedInt(stream);
        if (compat != 1) {
            throw new IOException("Incompatible serialization format, the most common reasons for this is either due to a corrupt persistence file or due to a server software upgrade, if it's due to an upgrade then it is natural and will only happen once per major upgrade");
        }

        ClassLoader loader = fLoader;

        EJBInputStream ejb = new EJBInputStream(stream, loader);
        ejb.setContext(application.getContext());
        ejb.setHttpApplication(this);

        synchronized (sessions) {
            int len = IOUtils.readCompressedInt(stream);
            if (PERSISTENCE_DEBUG)
                System.out.println("Restoring " + len + " sessions...");
            for (int i = 0; i < len; i++) {
                try {
                    DorbevelHttpSession hs;
                    // With a cluster service, sessions are restored as clustered sessions.
                    if (clusterService == null)
                        hs = DorbevelHttpSession.read(ejb, this);
                    else
                        hs = ClusteredHttpSession.read(ejb, clusterService);
                    if (PERSISTENCE_DEBUG)
                        System.out.println("Imported session '" + hs.id + "'");
                    sessions.put(hs.id, hs);
                }
                catch (ClassNotFoundException e) {
                    if (PERSISTENCE_DEBUG) {
                        System.out.println("Class not found while importing session:" + e);
                        e.printStackTrace();
                    }

                    application.log("Caught exception while importing session:" + e);
                }
                catch (IOException e) {
                    if (PERSISTENCE_DEBUG) {
                        System.out.println("Caught exception while importing session:" + e);
                        e.printStackTrace();
                    }

                    application.log("Caught exception while importing session:" + e);
                    throw e;
                }
            }
            if (PERSISTENCE_DEBUG)
                System.out.println("End of Session stream");

            // This flag is written by writeState only when getReplicateServletContext is true.
            if (ejb.readBoolean()) {
                synchronized (attributes) {
                    readEntries(ejb, attributes);
                }
            }
        }

        ejb.close();
    }

    /**
     * attributes holds alternating key and value slots, and length counts slots. For example,
     * length 4 writes two entries. Unlike the Map overload, this writes no end marker.
     */
    public static void writeEntries(ObjectOutputStream out, int length, Object[] attributes) throws IOException {
        for (int i = 0; i < length; i += 2) {
            String const_key = (String)attributes[i];
            Object value = attributes[i + 1];
            writeEntry(out, const_key, value);
        }
    }

    public void writeState(OutputStream stream) throws IOException {
        if (PERSISTENCE_DEBUG) {
            System.out.println("Persisting state");
        }

        // serialization format version
        IOUtils.writeCompressedInt(stream, 1);

        Map sessions = this.sessions;

        EJBOutputStream ejb = new EJBOutputStream(stream);

        synchronized (sessions) {
            int size = sessions.size();
            if (PERSISTENCE_DEBUG)
                System.out.println("Storing " + size + " sessions...");
            // The session count is written before the sessions, because readState reads exactly
            // that many.
            IOUtils.writeCompressedInt(stream, size);

            for (Iterator iter = sessions.values().iterator(); iter.hasNext(); ) {
                DorbevelHttpSession session = (DorbevelHttpSession)iter.next();
                session.write(ejb);
                if (PERSISTENCE_DEBUG)
                    ClusteredHttpService.debugPrint("Wrote session '" + session.id + "'");
            }

            if (config.getReplicateServletContext()) {
                ejb.writeBoolean(true);
                writeEntries(ejb, attributes);
            }
            else
                ejb.writeBoolean(false);
        }

        ejb.close();
    }

    public static void writeEntries(ObjectOutputStream out, Map attributes) throws IOException {
        synchronized (attributes) {
            for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry)iter.next();
                Object const_key = entry.getKey();
                Object value = entry.getValue();

                writeEntry(out, (String)const_key, value);
            }

            // The marker 3 ends the list. readEntries stops at any byte other than 1, so it also
            // stops at 3 or at end of stream (-1).
            out.write(3);
        }
    }

    /**
     * Each entry is the marker 1, then the UTF key, then the value. Values of other types are left
     * out entirely.
     */
    public static void writeEntry(ObjectOutputStream out, String const_key, Object value) throws IOException {
        // values that are not serializable, byte arrays or remote objects are skipped
        if (value instanceof Serializable || value instanceof byte[] || value instanceof Remote) {
            out.write(1);
            out.writeUTF(const_key);
            ApplicationServer.writeSimpleObject(out, value);
        }
    }

    public void readEntries(ObjectInputStream in, Map attributes) throws IOException {
        for (;;) {
            switch (in.read()) {
            case 1:
                String const_key = in.readUTF();

                try {
                    attributes.put(const_key, ApplicationServer.readSimpleObject(in));
                }
                catch (ClassNotFoundException e) {
                    application.log("Error deserializing attribute", e);
                    /* okay, we ignore it */
                }
                break;

            default:
                return;
            }
        }
    }

    public String getClasspath() {
        return beansClasspath;
    }

    public String toString() {
        // Before config is set, this reads "uninitialized web-app".
        return ((config == null ? ("uninitialized") : (config.getName())) + " web-app");
    }

    public Context getAssemblyContext() {
        return config.getContext();
    }

    public String getDefaultCharSet() {
        return defaultCharSet;
    }

    public File getJSPCacheFile() {
        return jspCacheFile;
    }

    public LinkedCompiler getCompiler() throws InstantiationException {
        return site.server.getApplicationServer().getCompiler();
    }

    public URL getArchiveURL() {
        return config.getURL();
    }

    public String getBeansClasspath() {
        return beansClasspath;
    }

    public String getServletContextName() {
        return config.getDisplayNameOnly();
    }

    public String getName() {
        return application.getConfig().getName();
    }

    public PhaseEventIntf getResolveServletMetric() {
        // Creation is lazy and unsynchronized. On failure the field stays null, null is returned,
        // and creation is retried on the next call.
        if (resolveServletPhase == null) {
            try {
                resolveServletPhase = ApplicationServer.phaseEventFactory()
                                                       .create(this.getNoun(), "resolveServlet", "oc4j_context");
                resolveServletPhase.deriveMetric(511);
            }
            catch (Exception e) {
                getApplication().log("Unable to create phase sensor", e);
            }
        }

        return resolveServletPhase;
    }

    public NounIntf getNoun() {
        if (noun == null) {
            NounIntf parentNoun = getWebNoun();
            try {
                // The session activation phase is created together with the noun. If either fails,
                // noun may stay null and the whole step is retried on the next call.
                noun = ApplicationServer.nounFactory().create(parentNoun, getWebAppName(), "oc4j_context");
                sessionActivationPhase = ApplicationServer.phaseEventFactory()
                                                          .create(noun, "sessionActivation", "oc4j_context");
                sessionActivationPhase.deriveMetric(511);
            }
            catch (Throwable t) {
                log("*** failed to create context noun", t);
            }
        }
        return noun;
    }

    public NounIntf getWebNoun() {
        if (webNoun == null) {
            NounIntf parentNoun = application.getApplicationNoun();
            try {
                webNoun = ApplicationServer.nounFactory().create(parentNoun, "WEBs", "oc4j_web_module");
            }
            catch (Throwable t) {
                log("*** failed to create WEBs noun", t);
            }
        }
        return webNoun;
    }

    public NounIntf getServletsNoun() {
        if (servletsNoun == null) {
            // The parent comes from getNoun and may be null if creating the noun failed.
            NounIntf parentNoun = getNoun();
            try {
                servletsNoun = ApplicationServer.nounFactory().create(parentNoun, "SERVLETs", "");
            }
            catch (Throwable t) {
                log("*** failed to create WEBs noun", t);
            }
        }
        return servletsNoun;
    }

    public PhaseEventIntf getParseRequestMetric() {
        if (parseRequestPhase == null) {
            try {
                parseRequestPhase = ApplicationServer.phaseEventFactory()
                                                     .create(getWebNoun(), "parseRequest", "service_metric");
                parseRequestPhase.deriveMetric(511);
            }
            catch (Exception e) {}
        }
        return parseRequestPhase;
    }

    public PhaseEventIntf getResolveContextMetric() {
        if (resolveContextPhase == null) {
            try {
                resolveContextPhase = ApplicationServer.phaseEventFactory()
                                                       .create(getWebNoun(), "resolveContext", "service_metric");
                resolveContextPhase.deriveMetric(511);
            }
            catch (Exception e) {}
        }
        return resolveContextPhase;
    }

    public PhaseEventIntf getProcessRequestMetric() {
        if (processRequestPhase == null) {
            try {
                processRequestPhase = ApplicationServer.phaseEventFactory()
                                                       .create(getWebNoun(), "processRequest", "service_metric");
                processRequestPhase.deriveMetric(511);
            }
            catch (Exception e) {}
        }
        return processRequestPhase;
    }

    public PhaseEventIntf getContextProcessRequestMetric() {
        if (contextProcessRequestPhase == null) {
            try {
                contextProcessRequestPhase = ApplicationServer.phaseEventFactory()
                                                              .create(getNoun(), "processRequest", "oc4j_context");
                contextProcessRequestPhase.deriveMetric(511);
            }
            catch (Exception e) {}
        }
        return contextProcessRequestPhase;
    }
}
