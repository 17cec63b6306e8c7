package com.dorbevel.server.http;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import com.dorbevel.server.Application;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.server.http.deployment.ServletMapping;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.Base64Utils;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.SystemUtils;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionContext;

public class HttpApplication
      implements HttpSessionContext,
                 ServletContext,
                 ContextContainer,
                 JSPPageCompilationContext,
                 AttributeContainer
{
    /**
     * Read once at class load from the system property and defaults to true. It decides whether
     * pathInfo length is compared against the slash-stripped path.
     */
    public static final boolean USE_CTS_PATH_INFO = SystemUtils.getSystemBoolean("oc4j.developer.useCTSPathInfo", true);

    boolean internationalizeResources;
    HttpApplicationConfig config;
    ByteString servletDir;
    protected Application application;
    protected ByteString defaultServletName;

    protected final HashMap jspPages = new HashMap();

    ServletInstanceInfo jspServletInstance;
    ServletInstanceInfo ojspServletInstance;
    protected ServletMapping[] servletMappings = new ServletMapping[0];

    private Map jspfileServletInstances = new HashMap();

    HttpSite site;
    ByteString root;
    Map contentTypes;
    protected boolean directoryBrowsingAllowed;
    ContentType lastType;

    private ServletInstanceInfo getJspFileServletInstanceInfo(String jspfile)
    {
        ServletInstanceInfo info = null;

        // Plain HashMap, so reads take its lock. Returns null when no servlet is registered for
        // that JSP file.
        synchronized(jspfileServletInstances)
        {
            info = (ServletInstanceInfo)jspfileServletInstances.get(jspfile);
        }
        return info;
    }

    /**
     * The JSP path is appended as-is to the real path of "/". Returns null when no such file
     * exists.
     */
    File getJspSrcFile(String jspFile)
    {
        File f = new File(getRealPath("/") + jspFile);
        if (f.exists())
            return f;
        else
            return null;
    }

    /**
     * Sweeps the file cache. Bit 1 of flags marks an entry used since the last sweep. Unmarked
     * entries are dropped and survivors have the bit cleared, so each entry must be used again
     * before the next sweep.
     */
    void removeUnusedCacheFiles()
    {
        timeoutJSPs();
        // Removals take the map's monitor, the same lock used when an entry is invalidated during
        // lookup.
        synchronized (cachedFiles)
        {
            for (Iterator iterator = cachedFiles.values().iterator(); iterator.hasNext();)
            {
                FileInformation info = (FileInformation) iterator.next();
                if ((info.flags & 1) == 0)
                    iterator.remove();
                info.flags &= ~1;
            }
        }
    }

    /**
     * Readers call get without locking. Removals are also done under this map's monitor.
     */
    protected final ConcurrentReaderHashMap cachedFiles = new ConcurrentReaderHashMap();

    private static final char[] base64CharTable = Base64Utils.getCharTable();

    // Builds a quoted ETag from the modification time and the path hash.
    public byte[] getETag(String path, long lastModified, long length)
    {
        // Subtracting the length folds the size into the time bits, so a change in size alone
        // still changes the tag. Example: lastModified 1000 and length 40 give 960.
        lastModified -= length;
        int nameHash = path.hashCode();

        // Layout: a quote, 8 characters of 6 time bits each (48 bits), 5 characters of 6 hash bits
        // each (30 bits), then a closing quote. Higher time bits and the top 2 hash bits are not
        // used.
        byte[] id = new byte[15];
        id[0] = id[14] = '"';
        for (int i = 1; i < 9; i++)
        {
            // The & 0x3f mask keeps the index in 0..63, even for negative values, because the
            // shift keeps the sign.
            id[i] = (byte)base64CharTable[(int)lastModified & 0x3f];
            lastModified >>= 6;
        }
        for (int i = 9; i < 14; i++)
        {
            id[i] = (byte)base64CharTable[nameHash & 0x3f];
            nameHash >>= 6;
        }
        return id;
    }

    /**
     * Lookup order: empty path, JSP pages, the servlet directory, servlet mappings, cached or real
     * files (directories and default documents), extension handlers, then the default servlet or a
     * plain file. When request is non-null, each successful branch authenticates first and throws
     * SecurityException on failure. A null request skips authentication.
     */
    public RequestDispatcher getRequestDispatcher(ByteString path,
                                                  DorbevelHttpServletRequest request,
                                                  DorbevelHttpServletResponse response)
          throws IOException, ServletException
    {
        // An empty path under a root resolves "/" with no request, so no authentication happens
        // here, and the request URI stays empty.
        if ((root != null) && (path.length == 0)) {
            FixPathRequestDispatcher fixDispatcher;
            fixDispatcher = new FixPathRequestDispatcher(getRequestDispatcher(SLASH_BYTESTRING, null, null));
            fixDispatcher.requestURI = EMPTY_BYTESTRING;
            fixDispatcher.application = this;
            return fixDispatcher;
        }

        ByteString originalPath = path;
        HttpSite site = this.site;


        // Only one JSP route is tried. When the shortcut is enabled, jspPages is never consulted,
        // even if the page is not found.
        if (ojspServletInstance != null && config.getEnableJSPDispatcherShortCut())
        {
            if (isJspPageExists(path) && !internationalizeResources)
            {
                ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);
                dispatcher.requestURI = path;
                dispatcher.servletPath = path;
                dispatcher.pathInfo = null;

                // A servlet registered for this exact JSP file takes precedence over the shared
                // JSP servlet.
                ServletInstanceInfo info = getJspFileServletInstanceInfo(path.toString());
                if (info != null)
                    dispatcher.info = info;
                else
                    dispatcher.info = ojspServletInstance;

                if ((request != null) && !authenticate(request, response, path))
                    throw new SecurityException();

                return dispatcher;
            }
        }
        else
        {
            synchronized (jspPages)
            {
                if ((jspPages.get(path) != null) && (jspServletInstance != null)
                    && !internationalizeResources)
                {
                    ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);
                    dispatcher.requestURI = path;
                    dispatcher.servletPath = path;
                    dispatcher.pathInfo = null;
                    dispatcher.info = jspServletInstance;


                    if ((request != null) && !authenticate(request, response, path))
                        throw new SecurityException();


                    return dispatcher;
                }
            }
        }



        // Example: servletDir "/servlet/" (length 9) and path "/servlet/Foo/extra". The next '/'
        // is at 12, so servletPath is "/servlet/Foo", pathInfo is "/extra" and the name is "Foo".
        // If no such servlet exists, lookup continues with the mappings.
        if ((servletDir.length() > 0) && path.startsWith(servletDir)) {
            ServletRequestDispatcher dispatcher;
            dispatcher = new ServletRequestDispatcher(this);
            dispatcher.requestURI = path;

            int servletDirNameLength = servletDir.length();
            int servletNameEndPos = originalPath.indexOf('/', servletDirNameLength + 1);
            if (servletNameEndPos < 0) {
                dispatcher.servletPath = originalPath;
                servletNameEndPos = originalPath.length();
            } else {
                dispatcher.servletPath =
                   originalPath.substring(0, servletNameEndPos);
                dispatcher.pathInfo =
                   originalPath.substring(servletNameEndPos, originalPath.length());
            }

            ByteString servletName =
               path.substring(servletDirNameLength, servletNameEndPos);
            ServletInstanceInfo info = findServlet(servletName);

            if (info != null) {
                dispatcher.requestURI = path;
                dispatcher.info = info;


                if ((request != null) && !authenticate(request, response, path))
                    throw new SecurityException();


                return dispatcher;
            }


        }


        // remove trailing '/' from path
        boolean endsWithSlash = false;
        // Requires a non-empty path. All trailing slashes go: "/a//" becomes "/a", and "/" becomes
        // empty with endsWithSlash set.
        while (path.charAt(path.length - 1) == '/')
        {
            path = path.substring(0, path.length() - 1);
            endsWithSlash = true;
            if (path.length == 0)
                break;
        }



        if (servletMappings != null) {
            // do fast path check.
            int matchResult = ServletMapping.findMatch(originalPath, path, endsWithSlash, USE_CTS_PATH_INFO, servletMappings);
            if (matchResult != Integer.MIN_VALUE)
            {
                boolean doTrailingSlashRedirect = false;
                if (matchResult < 0)
                {
                    doTrailingSlashRedirect = true;
                    matchResult = -matchResult;
                }
                ServletMapping mapping = servletMappings[matchResult];
                int mappingType = mapping.getType();
                ByteString prefix = mapping.getPrefix();

                ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);
                // The servlet path and request URI depend on the mapping type. Type 1 keeps the
                // prefix and the unstripped path, type 0 uses the prefix, and other types use the
                // stripped path.
                if (mappingType == 1)
                {
                    dispatcher.servletPath = prefix;
                    dispatcher.requestURI = originalPath;
                }
                else if (mappingType != 0)
                {
                    dispatcher.servletPath = path;
                    dispatcher.requestURI = path;
                }
                else
                {
                    dispatcher.servletPath = prefix;
                    dispatcher.requestURI = path;
                }

                if (mappingType == 1) {
                    // The prefix's trailing '/' is ignored. Example: prefix "/app/" with
                    // "/app/x/y" gives pathInfo "/x/y". For "/app/", the CTS setting compares
                    // against the stripped "/app" (4 chars), so no pathInfo is set; without it,
                    // length 5 gives pathInfo "/".
                    int prefixLength;
                    if (prefix == null) {
                        prefixLength = 0;
                    } else if (prefix.length > 0 && prefix.data[prefix.offset + prefix.length - 1] == '/') {
                        prefixLength = prefix.length() - 1;
                    } else {
                        prefixLength = prefix.length();
                    }
                    int pathLength = 0;
                    if (USE_CTS_PATH_INFO)
                    {
                        pathLength = path.length();
                    }
                    else
                    {
                        pathLength = originalPath.length();
                    }
                    if (prefixLength < pathLength) {
                        dispatcher.pathInfo = originalPath.substring(prefixLength, originalPath.length());
                    }
                }

                ServletInstanceInfo info = mapping.getServletInfo();
                if (info != null)
                {
                    if (info.invalidated)
                    {
                        info = null;
                    }
                    else if (info.autoReload && (info.lastModifiedCheck < HttpDateFormat.currentTimeLong) && (info.file != null))
                    {
                        // Reload checks are throttled to once per 2000 ms per servlet. The next
                        // check time is set before the file is read, so concurrent requests skip
                        // the check.
                        info.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000L;
                        if ((info.file.lastModified() != info.binaryLastModified)
                            || ((info.sourceFile != null) && (info.sourceFile.lastModified() != info.sourceLastModified)))
                        {
                            flushServlet(mapping.getServletNameAsByteString(), true);
                            info = null;
                        }
                    }
                }
                if (info == null)
                {
                    info = findServlet(mapping.getServletNameAsByteString());
                    // The lookup result is stored on the mapping, including null.
                    mapping.setServletInfo(info);
                }
                if (info == null) {
                    if ((request != null) && !authenticate(request, response, path))
                        throw new SecurityException();
                    if (doTrailingSlashRedirect) {
                        // When a redirect was pending, the 500 error is still wrapped so the slash
                        // handling applies.
                        FixPathRequestDispatcher fixDispatcher = new FixPathRequestDispatcher(new ErrorRequestDispatcher(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to find/initialize parser for " + path.toString() + " (" + mapping.getServletName() + ")"));
                        fixDispatcher.requestURI = path;
                        fixDispatcher.application = this;
                        return fixDispatcher;
                    }
                    return new ErrorRequestDispatcher(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to find/initialize parser for " + path.toString() + " (" + mapping.getServletName() + ")");
                }
                dispatcher.info = info;
                dispatcher.fileInformation = null;
                dispatcher.requestedFile = null;

                if ((request != null) && !authenticate(request, response, path))
                    throw new SecurityException();
                if (doTrailingSlashRedirect) {
                    FixPathRequestDispatcher fixDispatcher = new FixPathRequestDispatcher(dispatcher);
                    fixDispatcher.requestURI = path;
                    fixDispatcher.application = this;
                    return fixDispatcher;
                }
                return dispatcher;
            }
        }

        FileInformation fileInformation;
        File requestedFile = null;
        boolean isDirectory = false;
        try
        {
            // A cache miss resolves the file from disk. An IOException anywhere here leaves both
            // values null, so the request is treated as not found.
            fileInformation = (FileInformation)cachedFiles.get(path);
            if (fileInformation == null)
                requestedFile = getFileForPath(path);
            else
                requestedFile = fileInformation.file;
            if (requestedFile != null) {
                if (fileInformation != null)
                {
                    // File times are re-read at most once per lastModifiedCheckExpires interval. A
                    // changed file loses its cache entry, and the null forces the directory and
                    // type checks again.
                    if (HttpDateFormat.currentTimeLong > fileInformation.lastModifiedCheckExpires)
                    {
                        if (requestedFile.lastModified() != fileInformation.modifiedDate)
                        {
                            // invalidate cache
                            synchronized (cachedFiles)
                            {
                                cachedFiles.remove(path);
                            }
                            // force new lookup of type
                            fileInformation = null;
                        }
                        else
                        {
                            synchronized (HttpDateFormat.lock)
                            {
                                fileInformation.lastModifiedCheckExpires = HttpDateFormat.currentTimeLong + lastModifiedCheckExpires;
                            }
                        }
                    }
                }
                // Only uncached entries are tested for being directories.
                if ((fileInformation == null) && requestedFile.isDirectory()) {
                    isDirectory = true;
                    // A directory requested without '/' is redirected to path + "/", unless an
                    // exact (type 0) mapping equals the path. The recursive call authenticates
                    // with the same request.
                    if (!endsWithSlash) {
                        if (servletMappings != null) {
                            for (int i = 0; i < servletMappings.length; i++) {
                                ServletMapping mapping = servletMappings[i];
                                if ((mapping.getType() == 0)
                                    && mapping.getPrefix().equals(path)) {
                                    isDirectory = false;
                                    break;
                                }

                            }
                        }
                        if (isDirectory) {
                            // requested a dir without trailing '/'
                            FixPathRequestDispatcher fixDispatcher;
                            fixDispatcher = new FixPathRequestDispatcher(getRequestDispatcher(originalPath.concat(SLASH_BYTESTRING), request, response));
                            fixDispatcher.requestURI = path;
                            fixDispatcher.application = this;
                            return fixDispatcher;
                        }
                    }

                    // search default files...
                    ByteString pathWithSlash = path.concat(File.separatorChar);
                    // Default documents are tried in array order, and the first one that exists
                    // wins. Probing uses the platform separator.
                    for (int i = 0; i < defaultDocument.length; i++) {

                        ByteString newPath = pathWithSlash.concat(defaultDocument[i]);
                        File subFilePath = getFileForPath(newPath);
                        if ((subFilePath != null) && subFilePath.exists()) {
                            isDirectory = false;
                            requestedFile = subFilePath;

                            int pathLength = path.length;
                            // When the path already ends in '/', the default document is served
                            // under the directory path instead of being re-resolved.
                            if ((pathLength != 0) && (path.data[path.offset + pathLength - 1] == (byte)'/'))
                                break;


                            byte[] newData = new byte[pathLength + 1 + defaultDocument[i].length];
                            System.arraycopy(path.data, path.offset, newData, 0, pathLength);
                            newData[path.length] = (byte)'/';
                            System.arraycopy(path.data, path.offset, newData, 0, pathLength);
                            System.arraycopy(defaultDocument[i].data, defaultDocument[i].offset, newData, path.length + 1, defaultDocument[i].length);


                            // The path is rebuilt as path + "/" + document and resolved again, so
                            // mappings, JSP and extension handlers apply to the default document.
                            path = application.getServer().byteStringCache.getByteString(newData);
                            return getRequestDispatcher(path, request, response);
                        }

                    }


                }


                // Case check: a file reached only through a case-insensitive match (e.g.
                // "/Index.html" finding "index.html") counts as missing. So does a null real path.
                if (fileInformation == null)
                    if (!requestedFile.exists())
                        requestedFile = null;
                    else {
                        // do case-sensitivity check
                        String requestedPath = requestedFile.getPath();
                        String realPath = getRealPath(path.toString());
                        if (realPath == null)
                            requestedFile = null;
                        else if (!requestedPath.endsWith(realPath)) {
                            if (requestedPath.toLowerCase().endsWith(realPath.toLowerCase()))
                                requestedFile = null;
                        }
                    }



            }
        }
        catch (java.io.IOException e)
        {
            fileInformation = null;
            requestedFile = null;
        }

        // A trailing slash on something that is not a directory yields no dispatcher, except for
        // the root path.
        if (endsWithSlash && !isDirectory && !originalPath.equals("/"))
            return null;


        if (requestedFile == null) {
            if ((request != null) && !authenticate(request, response, path))
                throw new SecurityException();
            // May return null when there is no post mapping and no default servlet.
            return getDefaultDispatcher(originalPath);
        } else if (isDirectory) {

            if (request != null)
            {
                // Add the trailing slash to the path
                // Checking authentication for directory browsing
                ByteString investigatePath;
                // Authenticates the directory with a trailing slash, so constraints written for
                // "dir/" apply.
                if (path.endsWith(SLASH_BYTESTRING))
                    investigatePath = path;
                else
                    investigatePath = path.concat(SLASH_BYTESTRING);

                if ((request != null) && !authenticate(request, response, investigatePath))
                    throw new SecurityException();
            }

            // do something with the directory.
            RequestDispatcher defaultDisaptcher = getDefaultDispatcher(originalPath);
            if (defaultDisaptcher != null)
                return defaultDisaptcher;
            else if (directoryBrowsingAllowed)
            {
                return new DirectoryRequestDispatcher(requestedFile, this, path.length > 1);
            }
            else
            {
                // directory browsing not allowed
                // try to authenticate the directory again
                if ((request != null) && !authenticate(request, response, path))
                    throw new SecurityException();
                return com.dorbevel.server.http.ErrorRequestDispatcher.DIRECTORY_BROWSING_NOT_ALLOWED;
            }
        }

        String contentTypeNameString = null;
        ByteString contentTypeName = null;

        // dotPos is the index after the last '.', or 0 when there is none. Example: "/a/b.jsp"
        // gives 5 and suffix "jsp". A dot in a directory name, as in "/a.b/c", gives suffix "b/c".
        int dotPos = path.lastIndexOf('.') + 1;
        if (dotPos > 0) 
        {
            ContentType type = null;

            // A one-entry cache of the last content type avoids the map lookup when the same
            // extension repeats. It is read once into a local because other threads may replace
            // it.
            ContentType lastType = this.lastType;
            if (lastType != null)
            {
                ByteString lastSuffix = lastType.extension;
                if (lastSuffix.length == path.length - dotPos)
                {
                    boolean correct = true;
                    for (int i = 0; i < lastSuffix.length; i++)
                    {
                        if (lastSuffix.data[lastSuffix.offset + i] != path.data[path.offset + dotPos + i])
                        {
                            correct = false;
                            break;
                        }
                    }
                    if (correct)
                    {
                        type = lastType;
                    }
                }
            }
            if (type == null)
            {
                ByteString suffix = path.substring(dotPos);
                type = (ContentType) contentTypes.get(suffix);
                if (type != null)
                    this.lastType = type;
            }
            if (type != null)
            {
                if (type.handlerName != null)
                {
                    ServletRequestDispatcher dispatcher;
                    dispatcher = new ServletRequestDispatcher(this);
                    dispatcher.requestURI = path;
                    dispatcher.servletPath = path;
                    dispatcher.pathInfo = null;

                    ServletInstanceInfo info = type.handler;
                    if (info != null)
                    {
                        if (info.invalidated)
                        {
                            info = null;
                        }
                        else if (info.autoReload && (info.lastModifiedCheck < HttpDateFormat.currentTimeLong) && (info.file != null))
                        {
                            info.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000L;
                            if ((info.file.lastModified() > info.binaryLastModified)
                                || ((info.sourceFile != null) && (info.sourceFile.lastModified() != info.sourceLastModified)))
                            {
                                flushServlet(type.handlerName, true);
                                info = null;
                            }
                        }
                    }
                    if (info == null)
                    {
                        ByteString servletName = type.handlerName;
                        info = findServlet(servletName);
                        // Stores the lookup result, including null. On success the handler name
                        // becomes the servlet's own name.
                        type.handler = info;
                        if (info != null)
                            type.handlerName = info.name;
                    }
                    if (info == null) {
                        if ((request != null) && !authenticate(request, response, path))
                            throw new SecurityException();
                        return new ErrorRequestDispatcher(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to find/initialize parser for " + path.toString() + " (" + type.handlerName + ")");
                    }
                    dispatcher.info = info;


                    if ((request != null) && !authenticate(request, response, path))
                        throw new SecurityException();
                    return dispatcher;
                }

                contentTypeName = type.nameArray;
                contentTypeNameString = type.name;
            }
        }


        if ((request != null) && !authenticate(request, response, path))
            throw new SecurityException();

        // With a default servlet configured, static files go through it rather than being served
        // directly.
        if (defaultServletName != null) {
            return getDefaultDispatcher(originalPath);
        } else {

            RequestDispatcher dispatcher = new FileRequestDispatcher(this, requestedFile, path, contentTypeName, contentTypeNameString, fileInformation);
            return dispatcher;
        }
    }

    /**
     * Does nothing here. It is protected so subclasses can override it.
     */
    protected void addCachedDispatcher(ByteString originalPath, ByteString path, RequestDispatcher dispatcher)
    {
    }

    protected ServletMapping[] postServletMappings;

    ByteString[] defaultDocument;
    protected long lastModifiedCheckExpires;

    /**
     * Post mappings are matched by path suffix in array order, and the first match wins. Otherwise
     * the default servlet is used, or null is returned when none is named.
     */
    public RequestDispatcher getDefaultDispatcher(ByteString path)
          throws ServletException {
        if (postServletMappings != null) {
            for (int i = 0; i < postServletMappings.length; i++) {
                ServletMapping mapping = postServletMappings[i];

                if (path.endsWith(mapping.getSuffix())) {
                    ServletRequestDispatcher dispatcher;
                    dispatcher = new ServletRequestDispatcher(this);
                    dispatcher.requestURI = path;
                    dispatcher.servletPath = path;
                    dispatcher.pathInfo = null;

                    ServletInstanceInfo info = mapping.getServletInfo();
                    if (info != null)
                    {
                        if (info.invalidated)
                        {
                            info = null;
                        }
                        else if (info.autoReload && (info.lastModifiedCheck < HttpDateFormat.currentTimeLong) && (info.file != null))
                        {
                            info.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000L;
                            if ((info.file.lastModified() > info.binaryLastModified)
                                || ((info.sourceFile != null) && (info.sourceFile.lastModified() != info.sourceLastModified)))
                            {
                                flushServlet(mapping.getServletNameAsByteString(), true);
                                info = null;
                            }
                        }
                    }
                    if (info == null)
                    {
                        info = findServlet(mapping.getServletNameAsByteString());
                        mapping.setServletInfo(info);
                    }


                    if (info == null) {
                        return new ErrorRequestDispatcher(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to find/initialize parser for " + path.toString() + " (" + mapping.getServletName() + ")");
                    }
                    dispatcher.info = info;

                    return dispatcher;


                }
            }
        }



        if (defaultServletName != null) {
            ServletRequestDispatcher dispatcher;
            dispatcher = new ServletRequestDispatcher(this);
            dispatcher.requestURI = path;
            dispatcher.servletPath = path;


            if (defaultServletInstance != null)
            {
                if (defaultServletInstance.invalidated)
                {
                    defaultServletInstance = null;
                }
                else if (defaultServletInstance.autoReload && (defaultServletInstance.lastModifiedCheck < HttpDateFormat.currentTimeLong) && (defaultServletInstance.file != null))
                {
                    defaultServletInstance.lastModifiedCheck = HttpDateFormat.currentTimeLong + 2000L;
                    if ((defaultServletInstance.file.lastModified() > defaultServletInstance.binaryLastModified)
                        || ((defaultServletInstance.sourceFile != null) && (defaultServletInstance.sourceFile.lastModified() != defaultServletInstance.sourceLastModified)))
                    {
                        flushServlet(defaultServletName, true);
                        defaultServletInstance = null;
                    }
                }
            }
            // The resolved default servlet is kept in the field for later requests.
            if (defaultServletInstance == null)
                defaultServletInstance = findServlet(defaultServletName);

            dispatcher.info = defaultServletInstance;

            if (dispatcher.info == null)
            {
                String className;
                ServletDescriptor descriptor = config.getServletDescriptor(defaultServletName.toString(), true);
                if (descriptor != null && descriptor.getClassName() != null)
                    className = descriptor.getClassName();
                else
                    className = defaultServletName.toString();

                try
                {
                    // With a context, the error names the expected class locations. A
                    // NamingException falls through to the shorter message below.
                    if (config.getContext() != null)
                    {
                        throw new ServletException("Error instantiating default servlet '" 
                           + defaultServletName + "' (servlet class not found, make sure it exists at " 
                           + config.getContext() + "/WEB-INF/classes/" + className.replace('.', '/') + ".class, "
                           + "in a jar in " + config.getContext().getNameInNamespace() + "/WEB-INF/lib/, "
                           + "in an orion-web.xml specified classpath or global server classpath)");
                    }
                }
                catch (NamingException e)
                {
                }
                throw new ServletException("Error instantiating default servlet '" + defaultServletName + "' (servlet class not found)");
            }

            return dispatcher;


        } else {
            return null;


        }

    }


    protected ServletInstanceInfo defaultServletInstance;
    static final ByteString SLASH_BYTESTRING = new ByteString("/");
    static final ByteString EMPTY_BYTESTRING = new ByteString("");

}
