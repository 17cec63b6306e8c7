package com.dorbevel.server.http;
import com.dorbevel.server.Application;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.http.deployment.ListenerDescriptor;
import com.dorbevel.util.AttributeContainer;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionContext;
import oracle.jsp.parse.tldcache.GlobalTldCacheImpl;
import oracle.jsp.parse.tldcache.TldCache;
import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.management.callbackinterfaces.ServletCallBackIf;

public class HttpApplication
    implements HttpSessionContext, ServletContext, ContextContainer, JSPPageCompilationContext, AttributeContainer
{

    private String getWebAppName()
    {
        return this.getConfig().getName();
    }

    public Set getResourcePaths(String partialPath)
    {
        if(partialPath == null || partialPath.length() == 0)
            return null;
        if(!partialPath.startsWith("/"))
            throw new IllegalArgumentException("Partial path must start with a /");
        boolean wildcard = false;
        // A trailing '*' asks for a prefix match; it is taken off so getRealPath sees a plain
        // path, then put back on both paths below.
        if(partialPath.charAt(partialPath.length() - 1) == '*')
        {
            wildcard = true;
            partialPath = partialPath.substring(0, partialPath.length() - 1);
        }
        Set paths = null;
        String realPath = getRealPath(partialPath);
        if(realPath == null)
            return Collections.EMPTY_SET;
        // The real path uses '/' from here on, so lastIndexOf("/") also splits it on platforms
        // with another separator.
        realPath = realPath.replace(File.separatorChar, '/');
        if(wildcard)
        {
            partialPath = (new StringBuffer()).append(partialPath).append("*").toString();
            realPath = (new StringBuffer()).append(realPath).append("*").toString();
        }
        if(partialPath.endsWith("/"))
        {
            File dir = new File(realPath);
            if(dir.isDirectory())
            {
                File files[] = dir.listFiles();
                if(files != null)
                {
                    // The set is made only when there are entries, so an empty or unreadable
                    // directory gives null, not an empty set.
                    if(files.length > 0)
                        paths = new HashSet();
                    for(int i = 0; i < files.length; i++)
                        if(files[i].isDirectory())
                            paths.add((new StringBuffer()).append(partialPath).append(files[i].getName()).append("/").toString());
                        else
                            paths.add((new StringBuffer()).append(partialPath).append(files[i].getName()).toString());

                }
            }
        } else
        {
            // Entries in this branch are built from the real path, not from partialPath.
            int idx = realPath.lastIndexOf("/");
            String dirPath = realPath.substring(0, idx + 1);
            String partialFileName = realPath.substring(idx + 1);
            if(partialFileName.endsWith("*"))
                partialFileName = partialFileName.substring(0, partialFileName.length() - 1);
            File dir = new File(dirPath);
            if(dir.exists() && dir.isDirectory())
            {
                File files[] = dir.listFiles();
                if(files != null)
                {
                    String fileName = null;
                    for(int i = 0; i < files.length; i++)
                    {
                        fileName = files[i].getName();
                        if(fileName.startsWith(partialFileName))
                        {
                            if(paths == null)
                                paths = new HashSet();
                            if(files[i].isDirectory())
                                paths.add((new StringBuffer()).append(dirPath).append(fileName).append("/").toString());
                            else
                                paths.add((new StringBuffer()).append(dirPath).append(fileName).toString());
                        }
                    }

                }
            }
        }
        return paths;
    }

    public Map getAttributes()
    {
        return null;
    }

    private TldCache buildGlobalTldCache(TldCache globalTldCache, URL persistenceURL, int jspTldCacheLevel)
    {
        // Keeps the persistence URL's path up to its last '/' and adds "../": "/x/conf/a.xml"
        // gives "/x/conf/../".
        String temp = (new StringBuffer()).append(persistenceURL.getPath().substring(0, persistenceURL.getPath().lastIndexOf("/") + 1)).append("../").toString();
        try
        {
            if(application.getServer().getVerbosityLevel() > 3)
                System.out.println("Building Global TagLibrary Persistent Cache");
            globalTldCache = GlobalTldCacheImpl.getInstance(getRealPath("/"), getClassLoader(), application.getServer().getVerbosityLevel(), config.getTaglibLocations(), temp.replace('/', File.separatorChar), jspTldCacheLevel);
            // The cache goes to the default application as well as being returned.
            site.server.getApplicationServer().getDefaultApplication().setTldCache(globalTldCache);
        }
        catch(Exception e)
        {
            System.err.println((new StringBuffer()).append("Error instantiating Global Tld Cache: ").append(e.getMessage()).toString());
        }
        // If building fails, the cache passed in is returned unchanged.
        return globalTldCache;
    }

    private List getTLDListeners(List tldListeners)
    {
        List tldListenerClasses = new ArrayList();
        // Every element must be a String class name, or the cast throws ClassCastException.
        for(int i = 0; i < tldListeners.size(); i++)
            tldListenerClasses.add(new ListenerDescriptor((String)tldListeners.get(i)));

        return tldListenerClasses;
    }

    // Removes doubled slashes and resolves "." and ".." segments in the location.
    public static String collapseParentDirs(String location)
    {
        // Walks the string and edits it in place; after each removal pos is moved back so the
        // character now at pos is checked again. A "." or ".." segment is acted on only once the
        // slash after it is reached, so a trailing "/.." or "/." stays as is.
        int pos;
        for(pos = 0; pos < location.length();)
            if(location.charAt(pos) == '/')
            {
                if(pos > 0 && location.charAt(pos - 1) == '/')
                    location = (new StringBuffer()).append(location.substring(0, pos - 1)).append(location.substring(pos, location.length())).toString();
                else
                if(pos > 1 && location.charAt(pos - 1) == '.' && location.charAt(pos - 2) == '/')
                {
                    location = (new StringBuffer()).append(location.substring(0, pos - 2)).append(location.substring(pos, location.length())).toString();
                    pos--;
                } else
                if(pos > 3 && location.charAt(pos - 1) == '.' && location.charAt(pos - 2) == '.' && location.charAt(pos - 3) == '/')
                {
                    int prevSegmentStart;
                    // Scans back to the slash that starts the segment before "..". For "/a/b/../c"
                    // it stops at index 2, giving "/a/c" with pos 2. It never goes below 0, so in
                    // "a/../b" the whole first segment goes and the result is "/b".
                    for(prevSegmentStart = pos - 4; prevSegmentStart > 0 && location.charAt(prevSegmentStart) != '/'; prevSegmentStart--);
                    location = (new StringBuffer()).append(location.substring(0, prevSegmentStart)).append(location.substring(pos, location.length())).toString();
                    pos = prevSegmentStart;
                } else
                {
                    pos++;
                }
            } else
            {
                pos++;
            }

        // A ".." that climbs above the root is not collapsed in the loop (pos must exceed 3), so
        // "/../x" loses its first three characters here and becomes "/x".
        if(location.length() > 2 && location.charAt(0) == '/' && location.charAt(1) == '.' && location.charAt(2) == '.')
            location = location.substring(3);
        return location;
    }

    private final void addServletMBean(ServletCallBackIf servlet, String servletName)
    {
        MBeanServer _mbeanServer = Oc4jMBeanServerFactory.getMBeanServer();
        String app = application.getName();
        String jar = config.getName();
        String id = servletName;
        oracle.oc4j.admin.management.mbeans.Servlet mbean = new oracle.oc4j.admin.management.mbeans.Servlet(servlet, app, jar, id);
        try
        {
            // Any bean already under this name is unregistered first, so a second registration
            // replaces it instead of raising InstanceAlreadyExistsException.
            if(_mbeanServer.isRegistered(mbean.getobjectName()))
                _mbeanServer.unregisterMBean(mbean.getobjectName());
            _mbeanServer.registerMBean(mbean, mbean.getobjectName());
        }
        catch(MalformedObjectNameException e)
        {
            e.printStackTrace();
            // Checked JMX errors become unchecked and keep only the message.
            throw new RuntimeException(e.getMessage());
        }
        catch(MBeanRegistrationException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        catch(InstanceAlreadyExistsException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        catch(InstanceNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        catch(NotCompliantMBeanException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    private final void removeServletMBean(String servletName)
    {
        MBeanServer _mbeanServer = Oc4jMBeanServerFactory.getMBeanServer();
        String app = application.getName();
        String jar = config.getName();
        String id = servletName;
        // Only the object name is used here, so no servlet is passed.
        oracle.oc4j.admin.management.mbeans.Servlet mbean = new oracle.oc4j.admin.management.mbeans.Servlet(null, app, jar, id);
        try
        {
            if(_mbeanServer.isRegistered(mbean.getobjectName()))
                _mbeanServer.unregisterMBean(mbean.getobjectName());
        }
        catch(MalformedObjectNameException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        catch(MBeanRegistrationException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
        catch(InstanceNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    private int getJspTldCacheLevel(String jspCacheTlds)
    {
        // A missing value, "on" or "true" gives 0. "standard" gives 1. Any other value gives 2.
        if(jspCacheTlds == null || "on".equalsIgnoreCase(jspCacheTlds) || "true".equalsIgnoreCase(jspCacheTlds))
            return 0;
        if("standard".equalsIgnoreCase(jspCacheTlds))
            return 1;
        else
            return 2;
    }

    HttpApplicationConfig config;
    protected Application application;
    HttpSite site;
}
