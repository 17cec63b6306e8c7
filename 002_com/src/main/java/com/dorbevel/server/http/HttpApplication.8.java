package com.dorbevel.server.http;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.deployment.SecurityRoleContainer;
import com.dorbevel.server.http.deployment.ErrorPage;
import com.dorbevel.server.http.deployment.SecurityConstraint;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.ByteString;
import java.io.File;
import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSessionContext;
import oracle.j2ee.util.CompilingClassLoaderAction;
import oracle.j2ee.util.ContextClassLoaderAction;
import oracle.j2ee.util.RestrictedContextClassLoaderAction;
import oracle.jsp.parse.tldcache.TldUtil;
import oracle.oc4j.admin.management.util.NotifyingMap;

public class HttpApplication implements HttpSessionContext,ServletContext,ContextContainer,JSPPageCompilationContext,AttributeContainer {

  HttpApplicationConfig config;
  protected ServletContextListener[] contextListeners;
  protected Application application;
  protected int jspTldCacheLevel;


  public boolean authenticate(DorbevelHttpServletRequest request
    ,DorbevelHttpServletResponse response
    ,ByteString uri) throws IOException,ServletException
  {


  	ProtectedRegion pr = getProtectedRegion(uri,request.method);
    if (pr==null)
    {
      
      request.setAuthenticated(true);
      return true;
    }
	else 
    {
	    // single sign-on check, enabled per application by system property
	    String appName = request.getApplication().getApplication().getName();
	    if ("true".equalsIgnoreCase(System.getProperty("oracle.application.sso." + appName))) {
	    	checkAuthenticationSession(request, response, appName);
	    }
	     
	    User user = request.getUserPrincipalInternal();

      SecurityConstraint sc = pr.constraint;
      // The runtime role is built on the first request that hits this region and cached in pr.role
      // for later requests. A "*" role name takes every security role of the config and stops the
      // scan. Any unknown role name yields a 403 and leaves pr.role null, so the lookup is retried
      // next time.
      if (pr.role==null && sc.hasAuthorizationConstraint())
      {
        Set rset = new HashSet();
        List list = sc.getRoleNames();
        for (int i=0;i<list.size();)
        {
          String r = (String)list.get(i);
          if ( r.equals ( "*" ) )
          {
              SecurityRoleContainer container = (SecurityRoleContainer)config;
              list = container.getSecurityRoles();
              for (Iterator it=list.iterator();it.hasNext();)
                rset.add(it.next());
              break;
          }
          else
          {
            SecurityRole role = config.getSecurityRole(r);
            if (role==null)
            {
                response.sendError(403,"Error initializing security, security-role not found: "+list.get(i));
                return false;
            }
            rset.add(role);
            i++;
          }
        }

        pr.role = new RuntimeSecurityRole(userManager, rset);
      }

      // When the region requires SSL, a non-secure request is refused here before any role check.
      if(pr.requiresSSL && !request.isSecure()) {
    	  return false;
      }
      
      if (pr.role==null ||  pr.role.impliesUser(user,request))
      {
          request.setAuthenticated(true);
      } else
      {
          response.isLoginOrErrorPage = true;
          // The form login and error pages are let through even for users who fail the role check,
          // so the login flow can be shown.
          if ( (authenticator instanceof FormHttpAuthenticator)
              &&
             (   (((FormHttpAuthenticator)authenticator).loginPage.equals(uri) )
               || (((FormHttpAuthenticator)authenticator).errorPage.equals(uri) )
             )
            ) 
          {
              request.setAuthenticated(true);
              return true;
          }
          else
          if (
             (!config.getAuthenticateOnDispatch()) && request.isAuthenticated() // authentication complete
             ) 
          {
              return true;
          }
          else
          {
              authenticator.reject(request,response);
              return false;
          }
      }
    }
    return true;
  }

  public UserManager getUserManager()
  {
    return userManager;
  }





  public static PasswordAuthentication getAuthentication(String userName,String password,DorbevelHttpServletRequest request)
  {
    // A null user name means no credentials. A null password becomes an empty array.
    if (userName==null) return null;
    char[] pw = null;
    if (password!=null) pw = password.toCharArray();
    else pw = new char[0];

    // create the session if it is not there
	request.getSession(true);
	
    return new PasswordAuthentication(userName,pw);
  }

  public JSPPage getJSPPageCore(ByteString path)
  {
    Object o;
    for(o=jspPages.get(path);o==COMPILING_JSP;o=jspPages.get(path))
    {
      try
      {
        jspPages.wait();
      }
      catch( InterruptedException ie )
      {
         return (JSPPage)null;
      }
    }
    return (JSPPage)o;
  }


  public static final boolean PERSISTENCE_DEBUG = ClusteredHttpService.DEBUG;
  /**
   * This is the marker stored in jspPages while a page compiles. It is matched by identity, and
   * code walking jspPages must skip it.
   */
  public static final Object COMPILING_JSP = new Object();
  protected final HashMap jspPages = new HashMap();
  protected File libraryContextFile;
  protected FileDependency[] libraryContextContent;
  protected File tldContextFile;
  protected FileDependency[] tldContextContent;
  String beansClasspath;

  private boolean destroyed;

  ClusteredHttpService clusterService;
  HttpAuthenticator authenticator;
  protected long started;
  private Map servletInstancesLock = new ConcurrentReaderHashMap();
  private Map servletInstances = new NotifyingMap(servletInstancesLock);
  Map sessions = new HashMap();

  public void initDynamicLoaders()
    throws InstantiationException
  {
    if ( PERSISTENCE_DEBUG )
    {
      System.out.println("HttpApplication.initDynamicLoaders()");
    }


    ContextClassLoader loader = null;
    boolean sharing = false;
    // if there is exactly the same application, share the classloader
    if (application.SHARE_CLASSES)
    {
      Iterator it = application.getServer().getApplications(null).values().iterator();
      while (it.hasNext())
      {
        Application a = (Application)it.next();
        if ( a.getParent() == application.getParent() )
        if (a.getConfig().getLibraryPaths().equals( application.getConfig().getLibraryPaths() ) )
        if (a.getConfig().getURL().equals(application.getConfig().getURL()) )
        {
          HttpApplication webApp = site.server.getHttpApplicationFromSite(a.getName(),name);
          if (webApp!=null &&
            webApp!=this &&
            webApp.fLoader!=null &&
            ( started==0 || webApp.started >= started ) &&
            webApp.fLoader instanceof ContextClassLoader
            )
          {
            fLoader = loader = (ContextClassLoader)webApp.fLoader;
            sharing = true;
            break;
          }
        }
      }
    }

    if (loader==null)
    {
      // Restricted packages are hidden from the web app's loader only when the server runs in
      // secure mode.
      ByteString[] restricted_packages = 
            site.server.getApplicationServer().isSecure()
          ? ApplicationServer.RESTRICTED_ORION_PACKAGES 
          : (ByteString[])null;

      if (config.isDevelopment())
      {
        loader=(ContextClassLoader)AccessController.doPrivileged(new CompilingClassLoaderAction(
                  application.getBeansClassLoader(),
                  null,
                  null,
                  null,
                  null,
                  restricted_packages,
                  application.getServer().getCompiler(),
                  this
                  ));
      }
      else
      {
        if (restricted_packages == null)
          loader=(ContextClassLoader)AccessController.doPrivileged(new ContextClassLoaderAction( 
               application.getBeansClassLoader(),null,null,
               null ));
        else
          loader=(ContextClassLoader)AccessController.doPrivileged(new RestrictedContextClassLoaderAction( 
               application.getBeansClassLoader(),
               null,
               null,
               null ,
               restricted_packages
               ));
      }
    }

    java.lang.StringBuffer buffer = new java.lang.StringBuffer();
    List codebases = config.getCodebases();
    ArrayList al = new ArrayList();

    Context ctx = config.getDocumentRoot();
    boolean includeLookupClassLoader = config.getSearchLocalClassesFirst();
    // Searching local classes first puts the application classpath at the end of beansClasspath,
    // otherwise at the start. For example, with "app.jar" it gives
    // "app.jar:WEB-INF/classes:lib.jar" versus "WEB-INF/classes:lib.jar:app.jar".
    if ( includeLookupClassLoader )
      loader.setSearchLocalClassesFirst(true);
    else
      buffer.append( application.getClasspath() ); // starts with
    if (config.getIncludeWarManifestClassPath())
    {
      try
      {
        String jarlp = loader.addManifestClassPath( ctx, ctx, application.getProtectionDomain( ContextUtils.getURL(ctx,false)));
        if (jarlp!=null)
        {
          buffer.append( File.pathSeparator );
          buffer.append( jarlp );
        }
      }
      catch ( IOException ioe ) { }
    }
    libraryContextFile = ContextUtils.getFile(ctx,"WEB-INF/lib",false);
    if ( libraryContextFile!= null && libraryContextFile.exists() )
    {
      // This snapshots the WEB-INF/lib files as dependencies at load time.
      File[] fs = libraryContextFile.listFiles();
      libraryContextContent = new FileDependency[fs.length];
      for (int i=0;i<fs.length;i++)
      {
        libraryContextContent[i]= new FileDependency(fs[i]);
      }
    }
    tldContextFile = ContextUtils.getFile(ctx,"WEB-INF/",false);
    // Unjarred TLD files are tracked only when the TLD cache level is below 2.
    if ( jspTldCacheLevel<2 && tldContextFile!= null && tldContextFile.exists() )
    {
      File[] fs = TldUtil.listUnjarredTldFiles(tldContextFile, jspTldCacheLevel);
      if (fs!=null)
      {
        tldContextContent = new FileDependency[fs.length];
        for (int i=0;i<fs.length;i++)
        {
          tldContextContent[i]= new FileDependency(fs[i]);
        }
      }
    }



    if (config.getContext()!=null)
    try
    {
      Object o = config.getContext().lookup("WEB-INF/classes");
      Context wci = (Context)o;
      Context wc = wci;

      // The WEB-INF/src context, and then a configured source URL, replace WEB-INF/classes as the
      // source context. Classes are still loaded from WEB-INF/classes.
      try
      {
        wc = (Context)config.getContext().lookup("WEB-INF/src");
      }
      catch (NamingException ne) { }
      catch (ClassCastException cce) { }

      try
      {
        URL srcurl = config.getSourceURL();
        if(srcurl != null)
        wc = ContextUtils.getContext(srcurl,false);
      } catch ( IOException e){}

      al.add( wci );
      if (!sharing)
      loader.addContext(wci,wc,application.getProtectionDomain(ContextUtils.getURL(wci,false)));
      File f = ContextUtils.getFile(wci,false);
      if (f!=null)
      {
        buffer.append( File.pathSeparatorChar );
        buffer.append( f.getAbsolutePath());
      }
    }
    catch (NamingException ne) { }
    catch (ClassCastException cce) { }
    catch ( IOException ioe) { }


    try
    {
      Object o = ctx.lookup("WEB-INF/lib");
      Context wci = (Context)o;
      NamingEnumeration nmne = ctx.list("WEB-INF/lib");
      while(nmne.hasMore())
      {
        NameClassPair ncp = (NameClassPair)nmne.next();
        String n  = ncp.getName();
        String np = "WEB-INF/lib/"+n;

        o = null;

        // A lib entry is resolved as an archive string, then as a directory context, then by plain
        // lookup. Raw bytes become an in-memory archive only for names ending in .jar, .war or
        // .zip.
        if ( ctx instanceof MemoryArchiveContext )
          o = ((MemoryArchiveContext)ctx).lookupString(np);
        else
          o = ContextUtils.getContext(ctx,np,false);
        if (o==null)
          o = ctx.lookup(np);


        Context cix = null;
        if (o instanceof Context)
          cix = (Context)o;
        else
        if ( o instanceof byte[] && ( n.endsWith(".jar") || n.endsWith(".war") || n.endsWith(".zip") || n.toLowerCase().endsWith(".jar") || n.toLowerCase().endsWith(".zip") ) )
        {
          try
          {
            byte[] bytes = (byte[])o;
            cix = new MemoryArchiveContext( wci,n,bytes,0,bytes.length,false );
          }
          catch (java.io.IOException ioe)
          {
            throw new InstantiationException("Error loading lib "+np+": "+ioe.getMessage() );
          }
        }
        else
        if ( o instanceof ByteString && ( n.endsWith(".jar") || n.endsWith(".war") || n.endsWith(".zip") || n.toLowerCase().endsWith(".jar") || n.toLowerCase().endsWith(".zip") ) )
        {
          try
          {
            ByteString bytes = (ByteString)o;
            cix = new MemoryArchiveContext( wci, n,bytes.data,bytes.offset,bytes.length,false );
          }
          catch (java.io.IOException ioe)
          {
            throw new InstantiationException("Error loading lib "+np+": "+ioe.getMessage() );
          }
        }



        if (cix!=null)
        {
          al.add(cix);
          if (!sharing)
          loader.addContext(cix,cix,application.getProtectionDomain(ContextUtils.getURL(cix,false)));
          File f = ContextUtils.getFile(cix,false);
          if (f!=null)
          {
            buffer.append( File.pathSeparatorChar );
            buffer.append( f.getAbsolutePath());
          }

          if (libraries==null)
          {
            libraries = new HashMap();
          }
          libraries.put( np, cix );
        }
      }
    }
    catch (NamingException ne) { }
    catch ( IOException ioe )
    {
      // A missing WEB-INF/lib only ends the scan, but an I/O failure while reading it aborts
      // initialization.
      throw new InstantiationException("IO error: "+ioe.getMessage());
    }
    catch (ClassCastException cce) { }


    // Add the HttpApplication codebases
    if ( codebases != null )
    {
      URL cc;

      for (int i=0;i<codebases.size();i++)
      {
        cc = (URL)codebases.get(i);
        try
        {
          Context closed = ContextUtils.getContext(cc,false);
          al.add(closed);
          if (!sharing)
          loader.addContext(closed,closed,application.getProtectionDomain(cc));
        }
        catch ( IOException e )
        {
          // An unreachable codebase URL aborts initialization.
          throw new InstantiationException("Invalid codebase: "+cc);
        }

        buffer.append(File.pathSeparatorChar).append(new File(cc.getFile()).getAbsolutePath());
      }
    }

    this.codebases = (Context[])al.toArray(new Context[al.size()]);

    if (includeLookupClassLoader)
    {
      buffer.append( File.pathSeparatorChar );
      buffer.append( application.getClasspath());
    }
    beansClasspath = buffer.toString();

    // With no contexts added, which includes the shared case, the application's beans class loader
    // is used directly.
    if (!loader.containsContexts())
      fLoader = application.getBeansClassLoader();
    else
    fLoader = loader;
  }

  private Context[] codebases;
  private ClassLoader fLoader;
  private Map libraries;

  synchronized void destroy()
  {
    // The thread's context container is switched to this application for the shutdown and always
    // restored in finally.
    ThreadState tx = ThreadState.getCurrentState();
    ContextContainer cc = tx.contextContainer;
    try
    {
      tx.contextContainer=this;
      destroyed = true;

      if ( ApplicationServer.serverExtensionProviders!=null)
        for (int i = 0;i<ApplicationServer.serverExtensionProviders.length;i++)
          ApplicationServer.serverExtensionProviders[i].preDestroyHttpApplication((AttributeContainer)config,this);

      // A failing listener is logged and does not stop the remaining listeners or the rest of the
      // shutdown.
      if (contextListeners!=null)
      {
        for (int i=0;i<contextListeners.length;i++)
        try
        {
          contextListeners[i].contextDestroyed(new ServletContextEvent(this));
        }
        catch (Throwable t)
        {
          System.out.println("Waring: Context listener destroy call back failed, "+t.getMessage());
          t.printStackTrace(System.out);
        }
        contextListeners = null;
      }

      try
      {
        if ( clusterService!=null )
          site.server.getApplicationServer().getClusterListener(
                    config.getClusterAddress(),
                    config.getClusterPort(site.getConfig().getIslandID()),
                    config.getClusterID() ).removeService( config.getName() );
      }
      catch (InstantiationException ie)
      {
        System.err.println("Error disabling service: "+ie.getMessage());
      }


      try
      {
        // State is persisted here only for non-clustered applications, and a failure is logged
        // without stopping shutdown.
        if (!config.isClustered())
        persist();
      }
      catch (Throwable t)
      {
        System.err.println("Error persisting application state: "+t.getClass().getName()+" ("+t.getMessage()+")");
      }


      // Request threads are drained before sessions and servlets are destroyed.
      shutdownThreads();
      destroySessions();
      destroyServlets();


      if ( ApplicationServer.serverExtensionProviders!=null)
        for (int i = 0;i<ApplicationServer.serverExtensionProviders.length;i++)
          ApplicationServer.serverExtensionProviders[i].postDestroyHttpApplication((AttributeContainer)config,this);

      log("Stopped");

    }
    finally
    {
      tx.contextContainer = cc;
    }
  }

  private void destroySessions()
  {
    synchronized(sessions)
    {
      // Invalidation works on a copied array, so the loop is unaffected if invalidating changes
      // the map.
      int p = sessions.size();
      DorbevelHttpSession sesA[] = new DorbevelHttpSession[p];
      sessions.values().toArray(sesA);
      for (int i=0; i<p;i++)
        if (sesA[i].isValid())
          sesA[i].invalidate();
    }
  }

  private void destroyServlets()
  {
    // destroy servlets

    synchronized(servletInstancesLock)
    {
      for (Iterator i =servletInstances.values().iterator();i.hasNext();)
      {
        ServletInstanceInfo si;
        try
        {
          si = (ServletInstanceInfo)i.next();
        }
        catch (ClassCastException cce)
        {
          continue;
        }
        // JSP entries are skipped here because JSP instances are destroyed through jspPages below.
        if (si.page!=null) continue; // JSP Page

        try
        {
          si.destroy();
        }
        catch (Throwable t)
        {
          log("Error in servlet '"+si.name+"' destroy()", t);
        }

        if (si.shared)
          site.server.removeSharedServlet(si.name);

        si.invalidated = true;
      }
      servletInstances.clear();
    }

    synchronized(jspPages)
    {
      for (Iterator i =jspPages.values().iterator();i.hasNext();)
      {
        Object o = i.next();
        // This skips COMPILING_JSP markers and anything else that is not a compiled page.
        if (!(o instanceof JSPPage))
          continue;

        JSPPage si = (JSPPage)o;
        try
        {
          if (si.instance!=null)
          si.instance.destroy();
        }
        catch (Throwable t)
        {
          log("Error in JSP's destroy()", t);
        }
      }
    }

    if (filterInstances!=null)
    for (Iterator i = filterInstances.values().iterator();i.hasNext();)
    {
      DorbevelFilterConfig si = (DorbevelFilterConfig)i.next();
      si.instance.destroy();
    }

    if (securityFilter!=null)
      securityFilter.destroy();

    securityFilter=null;
    filterInstances = null;
  }

  /**
   * Each pass closes the request input of every live thread serving this application, then sleeps
   * 100 ms and repeats while any remain. From pass 11 a thread gets minimum priority and an
   * interrupt on every pass. From pass 17 odd passes still interrupt, even passes not divisible by
   * three do nothing, and passes divisible by three drop the thread from the array. So any thread
   * still busy at pass 18 is given up on, which bounds the wait to roughly 19 passes, about 1.9 s.
   */
  protected synchronized void shutdownThreads()
  {
    ThreadGroup tg = site.server.getThreadGroup();

    int aCount = tg.activeCount();
    int counter = 0;
    // The array is sized from a snapshot of activeCount, so threads started after this point are
    // never examined.
    Thread threads[] = new Thread[aCount];
    tg.enumerate(threads);

    boolean tryagain;
    do
    {
      tryagain = false;
      counter++;

      for (int i=0;i<threads.length;i++)
      if (threads[i]!=null)
      if (threads[i]!=Thread.currentThread())
      if (threads[i].isAlive())
      {
        DorbevelHttpServletRequest req = null;
        try
        {
          if (((ApplicationServerThread)threads[i]).httpHandler!=null)
          req = ((ApplicationServerThread)threads[i]).httpHandler.request;
        }
        catch (ClassCastException cce)
        {
          // Threads that are not ApplicationServerThread cannot carry a request and are skipped.
          continue;
        }
        if (req!=null && req.application == this )
        {
          tryagain = true;

          try
          {
            if (req.in!=null) req.in.close();
          }
          catch (java.io.IOException ioe) { }

          if (counter>10)
          {
            try
            {
              threads[i].setPriority(Thread.MIN_PRIORITY);
              if ((counter%3)==0 && counter>16)
              {
                threads[i].interrupt();
                System.out.println("Thread named: "+threads[i].toString()+" cannot be interrupted");
                threads[i]=null;
              }
              else if ((counter%2)==0 && counter>16)
              {
              }
              else
              threads[i].interrupt();
            }
            catch (Throwable t)
            {
            }
          }
        }
      }
      if (tryagain)
      {
        try
        {
          Thread.sleep(100L);
        }
        catch (Throwable ie)
        {
        }
      }
    } while(tryagain);
  }

  public void setErrorPages(List elist) throws InstantiationException
  {
    if (elist.isEmpty())
      return;

    for (Iterator it=elist.iterator();it.hasNext();)
    {
      ErrorPage ep = (ErrorPage)it.next();
      int code = ep.getErrorCode();
      // Status codes 1 to 999 index a 1000-slot array directly, and a later entry for the same
      // code overwrites an earlier one. Other entries are kept only if they name an exception
      // type.
      if ( code > 0 && code < 1000  )
      {
        if (errorPage==null)
          errorPage = new String[1000];
        errorPage[code]= ep.getLocation();
      }
      else
      if ( ep.getExceptionType() != null)
      {
        if (exceptionPages==null)
          exceptionPages = new ArrayList();
        exceptionPages.add(ep);
      }
    }
  }

  HttpSite site;
  String name;
  String[] errorPage;
  List exceptionPages;
  Filter securityFilter;
  protected UserManager userManager;

  protected Map roles;
  protected ProtectedRegion[] protectedRegions;

  /**
   * The first matching region in array order wins, so more specific regions must come earlier. A
   * null suffix matches on prefix alone, and an empty method map matches every method.
   */
  public ProtectedRegion getProtectedRegion(ByteString uri, String method)
  {
    if (protectedRegions==null) return null;
    int lm = protectedRegions.length;

    for(int i=0;i<lm;i++)
    {
      ProtectedRegion pr = protectedRegions[i];
      if ( uri.startsWith(pr.prefix) && ( protectedRegions[i].suffix==null || uri.endsWith(pr.suffix) ) )
      {
        if (pr.method.isEmpty())
          return pr;
        else
        if (pr.method.containsKey(method.toUpperCase()))
          return pr;
      }
    }
    return null;
  }

  private Map filterInstances;
}
