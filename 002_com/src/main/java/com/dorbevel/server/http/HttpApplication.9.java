package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextLocation;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationClientContext;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.deployment.SecurityRoleReference;
import com.dorbevel.server.ejb.EJBOutputStream;
import com.dorbevel.server.http.administration.HttpSessionRuntimeInfo;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.server.http.deployment.TagLibraryUse;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.MarkupUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionContext;
import oracle.oc4j.admin.management.util.NotifyingMap;

public class HttpApplication implements HttpSessionContext, ServletContext,
        ContextContainer, JSPPageCompilationContext, AttributeContainer
{
    public static final Object COMPILING_JSP = new Object();
    static final ByteString JSP_PRECOMPILE_BYTESTING = new ByteString("jsp_precompile");

    boolean shared;
    Context componentContext;
    HttpApplicationConfig config;
    public HttpQueryParser queryParser;
    protected List restartHookList;
    protected ArrayList invalidateSessions = new ArrayList(3);

    protected Application application;

    protected File jspCacheFile;
    protected boolean flushAllJSP = true;
    protected boolean flushAllJSPAtPageUpdate = false;
    protected final HashMap jspPages = new HashMap();

    protected TagLibraryStorage tagLibraryStorage;
    
    private Map servletInstances =
        new NotifyingMap(servletInstancesLock);

    String contextPath;

    protected long lastModifiedCheckExpires;

    Map sessions = new HashMap();
    HttpSite site;
    boolean used = true;
    long lastUsed;
    protected UserManager userManager;
    private ClassLoader fLoader;
    private Map libraries;
    protected Map roles;
    private SessionAsyncInvalidateHandler sessionAsyncInvalidateHandler;

    public JSPPage getJSP(ByteString servletPath) 
        throws JSPCompilationException, IOException, ServletException
    {
        JSPPage     page = null;
        long        currentTime = HttpDateFormat.currentTimeLong;
        boolean     changed = false;
        String      servletPathString = null;
        File        cacheFile = null;
        
        synchronized(jspPages)
        {
            page = getJSPPageCore(servletPath);
            if(page != null && page.lastModifiedCheck < currentTime)
            {
                changed = !page.isUpToDate();
                // isUpToDate runs at most once per lastModifiedCheckExpires window; with
                // currentTime 10000 and an expiry of 2000, the next check happens only after
                // 12000.
                page.lastModifiedCheck = currentTime + lastModifiedCheckExpires;
                page.lastUsed = currentTime;
            }
            
            if(page == null  ||  changed)
            {
                // A changed page that holds beans, or any changed page when
                // flushAllJSPAtPageUpdate is set, clears the whole page map and not just this
                // entry.
                if(flushAllJSP && page != null
                    && (page.beans != null || flushAllJSPAtPageUpdate))
                    flushAllJSP();
                if(page != null
                        && (page.flushBeans() || (tagLibraryStorage != null && tagLibraryStorage.isUpdated())))
                {
                    try
                    {
                        reset();
                    }
                    catch (InstantiationException e)
                    {
                        log("Error updating application: " + e.getMessage()); 
                    }
                }
                
                page = null;
                servletPathString = servletPath.toString();
                
                // The servlet path is appended directly to the cache directory path with '/'
                // turned into the platform separator; "/tmp/c" and "/a/b.jsp" give
                // "/tmp/c/a/b.jsp.jspCache" on Unix.
                cacheFile = jspCacheFile == null ? null : new File(jspCacheFile.getPath()
                    + (servletPathString).replace('/', File.separatorChar)
                    + ".jspCache");
                
                if(cacheFile != null  &&  cacheFile.exists())
                {
                    try
                    {
                        FileInputStream fileIn = new FileInputStream(cacheFile);
                        try
                        {
                            HttpApplicationInputStream in = new HttpApplicationInputStream(fileIn, this);
                            
                            // This header must match the string written below; a cache file with
                            // any other header is ignored and the page is recompiled.
                            if("10.1.2.0.2".equals(in.readUTF()))
                            {
                                page = (JSPPage) in.readObject();
                                // The owner is set on the deserialized page before isUpToDate is
                                // called on it.
                                page.application = this;
                                
                                if (!page.isUpToDate())
                                    page = null;
                            }
                        }
                        finally
                        {
                            fileIn.close();
                        }
                    }
                    catch (Throwable t)
                    {
                        // Any failure reading the cache file falls back to compiling the page.
                        page = null;
                    }
                }
            }

            // The COMPILING_JSP marker is stored under the lock before compiling outside it, so
            // the slow compile holds no lock; the finally block below always clears a leftover
            // marker and wakes threads waiting on jspPages.
            if(page == null)
                jspPages.put(servletPath.clone(), COMPILING_JSP);
        }

        try
        {            
            // servletPathString is set only on the reload path, so a page found unchanged in
            // memory is never recompiled here.
            if(page == null  &&  servletPathString != null)
            {
                page = JSPPage.compile(this, servletPathString, config.getJSPDescriptor(servletPathString));

                page.lastUsed = HttpDateFormat.currentTimeMillis();
                
                // A failure writing the cache is ignored; the compiled page is still served and
                // stored in memory.
                if(cacheFile != null)
                {
                    try
                    {
                        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                        EJBOutputStream out = new EJBOutputStream(byteOut);

                        // Keep this header identical to the one checked when the cache is read, or
                        // every cache file is rejected.
                        out.writeUTF("10.1.2.0.2");
                        out.writeObject(page);
                        
                        out.close();
                        
                        IOUtils.makePath(cacheFile);
                        IOUtils.writeContent(cacheFile, byteOut.toByteArray());
                    }
                    catch (Throwable t)
                    {
                    }
                }
            }
            
            if (servletPathString == null)
                servletPathString = servletPath.toString();
            
            ServletDescriptor descriptor = config.getJSPDescriptorByPath(servletPathString);
                
            // The servlet instance is created and initialised once per page; the class data and
            // tag library names are cleared only after that.
            if(page.instance == null)
            {
                page.getInstance(this);
                page.instance.init(new DorbevelServletConfig(this, 
                    descriptor == null ? null : descriptor.getInitParameters(), (ByteString) servletPath.clone()));
                page.classData = null;
                page.tagLibraryNames = null;
            }
            
            if (descriptor != null)
            {
            ServletInstanceInfo info = new ServletInstanceInfo();
            
            info.servlet = page.instance;
            info.name = application.getServer().byteStringCache.getByteString(descriptor.getName());
            info.page = page;
            info.file = page.file;
            info.autoReload = true;
            servletInstances.put(info.name, info);
            
            // grab the run-as role name, if available
            info.runAsRoleName = descriptor.getRunAsRoleName();
            }

            synchronized(jspPages)
            {
                // The key is a cached copy of the path bytes rather than the caller's servletPath
                // object; putting it here also replaces the marker, so the finally block leaves
                // this entry in place.
                jspPages.put(application.getServer()
                             .byteStringCache.getByteString(
                                 servletPath.data,
                                 servletPath.offset,
                                 servletPath.length),
                             page);
            }
        }
        finally
        {
            synchronized(jspPages)
            {
                // Only a leftover marker is removed, meaning no page was stored; a page put by the
                // block above is kept.
                if(jspPages.get(servletPath) == COMPILING_JSP)
                    jspPages.remove(servletPath);
                
                // Waiters are woken on success and on failure alike, so none is left waiting on a
                // marker that will never be replaced.
                jspPages.notifyAll();
            }
        }

        return page;
    }

    public void serviceJSP(ServletRequest request, ServletResponse response) 
    throws IOException, ServletException
    {
        JSPPage     page;
        ByteString  servletPath;
        DorbevelHttpServletRequest erequest = (request instanceof DorbevelHttpServletRequest) ? (DorbevelHttpServletRequest) request : null;
        
        if(erequest != null)
            servletPath = erequest.includeServletPath == null ? erequest.servletPath : erequest.includeServletPath;
        else
        {
            // if the path is an include, we *need* to get it from the
            // attribute, otherwise we only get the root servlet path,
            // instead of, e.g., jspMYJSP.jsp, which is the JSP
            // attribute.
            String isServletPath =
                (String)request.getAttribute("javax.servlet.include.servlet_path");
            if (isServletPath != null)
                servletPath = new ByteString(isServletPath);
            else
                servletPath = new ByteString(((HttpServletRequest) request).getServletPath());
        }
        
        try
        {
            try
            {
                page = getJSP(servletPath);
            }
            catch(IOException e)
            {
                // An I/O failure while loading the page is reported as 404.
                if(response instanceof HttpServletResponse)
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND);
    
                return;
            }
            
            // The query string test only pre-filters; the parameter value read below decides what
            // happens.
            if(erequest != null
                    ? (erequest.queryString != null && erequest.queryString.indexOf(JSP_PRECOMPILE_BYTESTING) >= 0)
                    : (((HttpServletRequest) request).getQueryString() != null && ((HttpServletRequest) request).getQueryString().indexOf("jsp_precompile=") >= 0))
            {
                String p = request.getParameter("jsp_precompile");
                
                // The accepted values are true and false, with or without quotes; any other
                // non-null value gives a 500 error. Only true skips running the page.
                if(p != null && !p.equals("true") && !p.equals("false") && !p.equals("\"true\"") && !p.equals("\"false\""))
                {
                    if(response instanceof HttpServletResponse)
                        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                            "jsp_precompile parameter can only contain the value \"true\" or \"false\"");
                }
                else if("true".equals(p) || "\"true\"".equals(p))
                {
                    response.setContentType("text/html");
                    
                    ServletOutputStream out = response.getOutputStream();
                    
                    out.println("<html><head><title>Precompilation succeeded</title></head><body><h1>Precompilation succeeded.</h1></body></html>");
                }
                else
                    page.instance.service(request, response);
            }
            else
                page.instance.service(request, response);
        }
        catch(JSPFileNotFoundException e)
        {
            if(response instanceof HttpServletResponse)
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        catch(JSPCompilationException e)
        {
            try
            {
                String exceptionString = e.getMessage();

                // The compiler message is encoded before it goes into the HTML error body; the
                // path is escaped as well.
                exceptionString = MarkupUtils.encode(exceptionString);

                if(response instanceof HttpServletResponse)
                {
                    String pathString = ((HttpServletRequest) request).getRequestURI();
                    int line = -1;

                    // A known position is mapped to the statically included file and line where
                    // the error occurred; lines below 1 are left out of the message.
                    if(e.getPosition() >= 0  &&  e.getCompilation() != null)
                    {
                        JSPStaticInclude inc = e.getCompilation().getMappedStaticInclude().getInclude(e.getPosition());
                        pathString = inc.path.toString();
                        line = inc.getLineNumber(e.getPosition());
                    }
                    
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                              "Error parsing JSP page "
                              + DorbevelHttpServletResponse.escapeHTML(pathString)
                              + (line < 1 ? "" : " line " + line)
                              + "<BR><PRE>"+exceptionString+"</PRE>");
                }
            }
            catch(Exception e2)
            {
            }
        }
    }

    public void flushAllJSP()
    {
        synchronized(jspPages)
        {
            jspPages.clear();
        }
    }
    
    void checkSessionTimeouts()
    {
        if(queryParser != null)
            queryParser.clear();
            
        long tn = HttpDateFormat.currentTimeLong;

        ThreadState current = ThreadState.getCurrentState();
        ContextContainer old = current.contextContainer;
        
        try
        {
            // This application is the thread's context container while sessions are checked; the
            // previous one is restored in finally, even on failure.
            current.contextContainer = this;
            
            synchronized(sessions)
            {
                Iterator i = sessions.values().iterator();

                while(i.hasNext())
                {
                    DorbevelHttpSession h = (DorbevelHttpSession) i.next();
                    
                    // Timed-out sessions are first collected, then removed in a second pass,
                    // because removing from sessions while iterating its values would break the
                    // iterator.
                    if(h.isTimedOut(tn))
                        invalidateSessions.add(h);
                }

                if(!invalidateSessions.isEmpty())
                {
                    i = invalidateSessions.iterator();

                    while(i.hasNext())
                    {
                        DorbevelHttpSession h = (DorbevelHttpSession) i.next();
                        
                        // Only sessions that are still valid are removed and handed to the async
                        // handler; the others are just dropped from the list.
                        if(h.isValid())
                        {
                            sessions.remove(h.id);
                            sessionAsyncInvalidateHandler.addSession(h);
                        }
                    }
                    
                    // invalidateSessions is a reused field, cleared while the sessions lock is
                    // still held.
                    invalidateSessions.clear();
                }
            }
        }
        finally
        {
            current.contextContainer = old;
        }
    }

    public boolean checkActivity(long timeout)
    {
        if(timeout > 0)
        {
            if(used)
            {
                used = false;
                lastUsed = HttpDateFormat.currentTimeLong;
            }
            else
            {
                // The first call after use only records the time and clears the flag; false comes
                // only if no use was seen since then. With timeout 60000 and lastUsed 1000, the
                // result is false once the time passes 61000. A timeout of zero or less always
                // gives true.
                if(HttpDateFormat.currentTimeLong - lastUsed > timeout)
                    return false;
            }
        }

        return true;
    }

    protected void finalize()
    {
        // Remove any restart hooks
        removeRestartHook();
        
        // The rest of the teardown runs on the server thread pool, not on the finalizer thread.
        site.server.server.getThreadPool().launch(new HttpApplicationDestroyer(this));
    }

    public Context getEnvironmentContext()
        throws NamingException
    {
        // The context is built once, on first use; an InstantiationException is rethrown as a
        // NamingException.
        if (componentContext == null)
        {
            try
            {
                List mailsessions = null;
                
                if (application != null  &&  application.getConfig() != null)
                    mailsessions = application.getConfig().getAllMailSessions();

                componentContext = ApplicationClientContext.createContext(
                    config.getDisplayName(),
                    new ApplicationResourceFinder(application),
                    application.getContext(),
                    config.getEnvironmentEntries(),
                    config.getResourceReferences(),
                    config.getResourceEnvironmentReferences(),
                    config.getEJBReferences(),
                    mailsessions);
            }
            catch (InstantiationException e)
            {
                throw new NamingException("Error instantiating web-app JNDI-context: "+e.getMessage());
            }
        }
        return componentContext;
    }

    public ClassLoader getDynamicLoader()
    {
        return fLoader;
    }

    public HttpApplicationConfig getConfig()
    {
        return config;
    }

    public void persist()
        throws IOException
    {
        // With no sessions nothing is written, so an existing persistence file stays as it was.
        if(sessions.size() == 0)
            return;
        
        if(config.getPersistenceURL() != null)
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            try
            {
                writeState(byteOut);

                File file = new File(config.getPersistenceURL().getFile());
                IOUtils.makePath(file);
                IOUtils.writeContent(file, byteOut.toByteArray());                
            }
            catch(Throwable t)
            {
                // Persistence errors are logged, not thrown.
                log("Error persisting state", t);
            }
        }
    }
    
    public void restore()
        throws IOException, ClassNotFoundException
    {
        // Sessions are cleared first; a missing persistence file leaves the application with none.
        sessions.clear();
        
        try
        {
            if(config.getPersistenceURL() != null)
            {
                InputStream in = config.getPersistenceURL().openStream();
                readState(in);
                in.close();
            }
        }
        catch(FileNotFoundException e)
        {
        }
    }
    
    public TagLibraryArchive getTagLibContext(String rootPath, String href)
    throws InstantiationException
    {
        List prefixes = config.getTagLibraries();
        int i;

        for(i=0; i<prefixes.size(); i++)
        {
            TagLibraryUse use = (TagLibraryUse) prefixes.get(i);
            
            // The first use whose URI matches wins; its location, if any, replaces href and always
            // starts with '/'.
            if(use.getURI().equals(href))
            {
                if(use.getLocation() != null)
                {
                    href = use.getLocation();
                    
                    if(!href.startsWith("/"))
                        href = "/" + href;
                }
                
                break;
            }
        }

        String url = null;
        boolean local = false;
        
        try
        {
            // An href without ":/" is taken as a path inside this application.
            if(href.indexOf(":/") < 0)
            {
                local = true;
                String file = href;
                
                // A relative href is resolved against the directory of rootPath; "/a/b.jsp" with
                // "tags" gives "/a/tags/".
                if(!file.startsWith("/"))
                    file = rootPath.substring(0, rootPath.lastIndexOf('/')+1) + file;
                    
                // Anything that is not an archive or a .tld file is treated as a directory and
                // gets a trailing slash.
                if(!(file.endsWith("/") || file.endsWith(".jar")  ||  file.endsWith(".war") 
                    ||  file.endsWith(".zip")  ||  file.endsWith(".ear") || file.endsWith(".tld")))
                    file += "/";
                    
                file = getRealPath(file);

                // If the path has no real file, url stays null and is still passed on.
                if(file != null)
                {                    
                    File f = new File(file);
                    url = f.toURL().toExternalForm();
                }
            }
            else
                url = new URL(href).toExternalForm();
        }
        catch(MalformedURLException e)
        {
            throw new InstantiationException(
                    "Error loading taglib at "+href+", invalid URL: "+e.getMessage());
        }
        
        if(local)
        {
            if(tagLibraryStorage == null)
                tagLibraryStorage = new TagLibraryStorage(getDynamicLoader(), libraries, application);
            
            return tagLibraryStorage.getTagLibContext(href, config.getContext(), url, config.isDevelopment() ? this : null);
        }
        else
            return site.server.getTagLibContext(url, config.isDevelopment() ? this : null);
    }

    public String[][] getSessionIDs()
    {
        String[][] response;
        synchronized (sessions)
        {
            // The array is sized and filled under the same lock, so the count matches the entries.
            response = new String[sessions.size()][];
            int i = 0;
            for (Iterator it = sessions.values().iterator(); it.hasNext();)
            {
                DorbevelHttpSession item =
                    (DorbevelHttpSession)it.next();
                response[i] = new String[] {
                    item.getId(),
                    (item.user == null) ? null : item.user.getName() };
                i++;
            }
        }
        
        return response;
    }

    public HttpSessionRuntimeInfo getSessionByID(String id)
    {
        synchronized (sessions) 
        {
            DorbevelHttpSession session =
                (DorbevelHttpSession)sessions.get(new ByteString(id));
            if (session != null)
                return session.getRuntimeInfo();
            else
                return null;
        }
    }

    public void flushTagLibrary(String path)
    {
        if(tagLibraryStorage == null)
            return;
        
        tagLibraryStorage.flush(path);
    }
    
    /**
     * Must run on an ApplicationServerThread that has a current servlet config, or the cast or the
     * lookup fails.
     */
    public synchronized boolean isUserInRole(
        User user, String actualroleName,
        AddressContainer address)
    {
        ApplicationServerThread current = (ApplicationServerThread)
            Thread.currentThread();
        ServletConfig invoc =
            current.servletInfo.config;
        String roleName = actualroleName;

        ServletDescriptor sd =
            config.getServletDescriptor(invoc.getServletName(), false);
        List roleRefs = null;
        if (sd != null)
            roleRefs = sd.getSecurityRoleReferences();
        if (roleRefs != null)
        {
            for (int i = 0; i < roleRefs.size(); i++)
            {
                SecurityRoleReference ref =
                    (SecurityRoleReference)roleRefs.get(i);
                // The role name is matched against references ignoring case; if several match, the
                // last one's link is used.
                if (ref.getName().equalsIgnoreCase(roleName))
                {
                    roleName = ref.getLink();
                }
            }
        }

        // get role out of cache
        if (roles == null)
        {
            roles = new HashMap();
        }
        // Roles are cached by the linked name; the synchronized method guards the lazily created
        // map.
        RuntimeSecurityRole role = (RuntimeSecurityRole)roles.get(roleName);
        if (role != null)
        {
            return role.impliesUser(user, address);
        }

        // role not found - check config
        SecurityRole roleDesc = config.getSecurityRole(roleName);
        if (roleDesc == null)
        {
            // Unknown roles are not cached, so they are looked up in the config on every call.
            return false;
        }
        // new role - make a RuntimeSecurityRole
        Set tempSet = new HashSet();
        tempSet.add(roleDesc);
        role = new RuntimeSecurityRole(userManager, tempSet);
        roles.put(roleName, role);
        return role.impliesUser(user, address);
    }

    public Application getApplication()
    {
        return application;
    }

    public synchronized void addRestartHook(HttpSite site, String jsp)
    {
        if (restartHookList == null)
            restartHookList = new ArrayList();

        // Hooks are stored flattened as site, JSP path pairs; fireRestartHooks reads and removes
        // them two at a time.
        restartHookList.add(site);
        restartHookList.add(jsp);
    }

    protected void fireRestartHooks() 
    {
        if (restartHookList == null)
            return;
        
        while(!restartHookList.isEmpty())
        {
            application.getServer().getThreadPool().launch(
                new HttpApplicationRestarter(this, (HttpSite) restartHookList.get(0), 
                    new ByteString(restartHookList.get(1).toString())));
    
            // Removing index 0 twice drops the pair just launched.
            restartHookList.remove(0);
            restartHookList.remove(0);
        }
    }
    
    synchronized void removeRestartHook()
    {
        if(restartHookList == null  ||  restartHookList.isEmpty())
            return;
        
        restartHookList.clear();
        
        restartHookList = null;
    }
    
    public String getContextPath()
    {
        return contextPath;
    }
    
    protected boolean isClustered()
    {
        return config.isClustered();
    }
    
    public boolean isShared()
    {
        return shared;
    }
    
    public void timeoutJSPs()
    {
        if(config.getJSPTimeout() > 0)
        {
            long tnow = HttpDateFormat.currentTimeMillis();
            // With a timeout of 300 seconds and a time of 1,000,000 ms, pages last used before
            // 700,000 ms are dropped and destroyed.
            long lastUsedTime = tnow - (config.getJSPTimeout() * 1000);
            
            synchronized(jspPages)
            {
                Iterator i = jspPages.entrySet().iterator();

                while(i.hasNext())
                {
                    Map.Entry entry = (Map.Entry) i.next();
                    
                    Object o = entry.getValue();
                    
                    // Compilation markers are skipped.
                    if(!(o instanceof JSPPage))
                        continue;
                     
                    final JSPPage v = (JSPPage) entry.getValue();
                    
                    if(v.lastUsed > 0  &&  v.lastUsed < lastUsedTime)
                    {
                        i.remove(); 
                        
                        if(v.instance != null)
                        {
                            v.instance.destroy();
                            v.instance = null;
                        }
                    }
                    else if(v.lastUsed == 0  ||  v.lastUsed > HttpDateFormat.currentTimeLong)
                        v.lastUsed = HttpDateFormat.currentTimeLong;
                }
            }
        }
    }
    
    public File getClassFile(Class c, boolean returnSourceFile)
    {
        String fileName;
        // "a.b.C" maps to "a/b/C.java" or "a/b/C.class".
        if (returnSourceFile)
            fileName = c.getName().replace('.','/')+".java";
        else
            fileName = c.getName().replace('.','/')+".class";
        
        ContextClassLoader loader = (ContextClassLoader)fLoader;
        ContextLocation[] locations = loader.getLocations();
        if (locations != null)
        {
            for (int i=0; i<locations.length; i++)
            {
                Context ctx = returnSourceFile
                    ? locations[i].sourceContext
                    : locations[i].context;
                // Only file-backed locations are searched; the first existing file wins, and null
                // means none was found.
                if (ctx instanceof FileContext)
                {
                    File fileInContext = ((FileContext)ctx).getFile(fileName);
                    if (fileInContext != null && fileInContext.exists())
                    {
                        return fileInContext;
                    }
                }
            }
        }

        return null;
    }
}
