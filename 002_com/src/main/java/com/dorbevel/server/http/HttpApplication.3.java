package com.dorbevel.server.http;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;
import com.dorbevel.net.DynamicClassLoaderContext;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.util.SystemUtils;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import oracle.jsp.oc4jojsp.Oc4jOjsp;
import oracle.jsp.runtimev2.JspServlet;
import oracle.oc4j.admin.management.util.NotifyingMap;

public class HttpApplication
    implements HttpSessionContext,
	       ServletContext,
	       ContextContainer,
	       JSPPageCompilationContext,
	       AttributeContainer {

    private final static boolean DISALLOW_ALIAS = SystemUtils.getSystemBoolean("http.file.allowAlias",false);

    public final static boolean DEBUG_HTTP_SESSIONS = SystemUtils.getSystemBoolean("http.session.debug",false);

    public static final boolean SHARE_AUTH_USER = SystemUtils.getSystemBoolean("oracle.authorization.share",false);

    private static final ByteString jspextn = new ByteString(".jsp");
    private static final ByteString JSPextn = new ByteString(".JSP");
    static final ByteString SLASH_BYTESTRING = new ByteString("/");

    int sessionTimeout = 1200;
    HttpApplicationConfig config;
    ByteString servletDir;
    protected HttpSessionListener[] sessionListeners;
    protected Application application;
    ServletInstanceInfo jspServletInstance;
    ServletInstanceInfo ojspServletInstance;
    JspServlet ojsp;
    ClusteredHttpService clusterService;
    private Map servletInstancesLock = new ConcurrentReaderHashMap();
    private Map servletInstances = new NotifyingMap(servletInstancesLock);
    private Map jspfileServletInstances = new HashMap();
    Map sessions = new HashMap();
    HttpSite site;
    Map attributes = new HashMap();
    ServletInstanceInfo[] sessionTracker;
    protected Map initParameters;
    protected byte[] sessionCookiePrefix;
    private File temporaryDirectory;
    protected UserManager userManager;
    private ClassLoader fLoader;
    int sessionHostmask;

    public String getServerInfo () {
        return "Oracle Application Server Containers for J2EE 10g (10.1.2.0.2)";
    }

    protected ServletContextAttributeListener[] contextAttributeListeners;
    public void setAttribute (String name, Object value) {
        synchronized (attributes) {
            Object oldValue=null;
            if ((oldValue=attributes.put (name, value))!=null) {
                if (contextAttributeListeners!=null) {
                    for(int i=0;i<contextAttributeListeners.length;i++) {
                        contextAttributeListeners[i].attributeReplaced
                            (new ServletContextAttributeEvent (this, name, oldValue));
                    }
                }
            }
            else {
                if (contextAttributeListeners!=null) {
                    for(int i=0;i<contextAttributeListeners.length;i++) {
                        contextAttributeListeners[i].attributeAdded
                            (new ServletContextAttributeEvent (this, name, value));
                    }
                }
            }
        }
	if (clusterService!=null && clusterService.replicateServletContext) {
	    if (value instanceof Serializable) {
		clusterService.sendContextValueUpdate(name, (Serializable)value);
	    }
	    clusterService.updateContextRMIValue(name);
	}
        
    }

    void setAttributeSilently (String name, Object value) {
        synchronized (attributes) {
            attributes.put(name, value);
        }
    }

    public Object getAttribute (String name) {


        if (name.equals("user.manager"))
            return userManager;

        if (name.startsWith("orion.")) {
            if (name.equals("orion.application"))
                return application;
        }

        if (name.equals("javax.servlet.context.tempdir")) {
            if (temporaryDirectory==null) {
                temporaryDirectory=config.getTemporaryDirectory();
                if (!temporaryDirectory.exists())
                    temporaryDirectory.mkdir();
            }
            return temporaryDirectory;
        }

        synchronized (attributes) {
            return attributes.get(name);
        }
    }

    public void removeAttribute (String name) {
        synchronized (attributes) {
            Object value=attributes.remove(name);
            if (contextAttributeListeners!=null && value!=null) {
                for(int i=0;i<contextAttributeListeners.length;i++) {
                    contextAttributeListeners[i].attributeRemoved
                        (new ServletContextAttributeEvent (this, name, value));
                }
            }
        }
	if (clusterService!=null && clusterService.replicateServletContext) {
	    clusterService.sendContextValueUpdate(name,null);
	}
    }

    void removeAttributeSilently (String name) {
        synchronized (attributes) {
            attributes.remove(name);
        }
    }

    public synchronized Enumeration getAttributeNames () {
        synchronized (attributes) {
            return Collections.enumeration(attributes.keySet());
        }
    }


    protected User tryFindUser(ByteString id) {
	for (int i = 0; i < site.application.length; i++) {
	    HttpApplication ra = null;
	    try {
		ra = site.getApplication(site.applicationRoots[i]);
	    } catch (Throwable e) {
	    }
	    if (this==ra)
		continue;
	    DorbevelHttpSession h = (DorbevelHttpSession)ra.sessions.get(id);
	    if (h!=null && h.user != null) {
		return h.user;
	    }
	}
	return null;
    }

    private boolean isSessionIdInUse(ByteString id) {
	for (int i = 0; i < site.application.length; i++) {
	    HttpApplication ra = null;
	    try {
		ra = site.getApplication(site.applicationRoots[i]);
	    } catch (Throwable e) {
	    }
	    if (ra == null || ra == this)
		continue;
	    synchronized (ra.sessions) {
		if (ra.sessions.get(id) != null)
		    return true;
	    }
	}
	return false;
    }

    void createSession(DorbevelHttpServletRequest request,
                       DorbevelHttpServletResponse response,
		       ByteString requestedId,
		       boolean useSSLSession) {
	boolean secureRequest = request.isSecure();
	if (secureRequest && requestedId != null) {
	    if (sessions.get(requestedId) != null) {
		requestedId = null;
	    }
	}
	if (requestedId != null && !isSessionIdInUse(requestedId)) {
	    requestedId = null;
	}
	byte [] idByte =
	    requestedId == null
	    ? DorbevelHttpSession.encodeSession
	      (site.cookieSuffix)
	    : requestedId.getBytes(true);
	ByteString id;
	if (requestedId == null) {
	    id = new ByteString(idByte);
	} else {
	    id = requestedId;
	    id.offset = 0;
	    id.length = idByte.length;
	    id.data = idByte;
	}

	DorbevelHttpSession session;
	if (clusterService == null) {
	    session = new DorbevelHttpSession
		(this, id, idByte, sessionTimeout);
	    if (sessionHostmask != 0) {
		byte ip [] = request.socket.getInetAddress().getAddress();
		session.ip =
		    (ip[0] << 24) +
		    (ip[1] << 16 & 0xFF0000) +
		    (ip[2] <<  8 & 0x00FF00) +
		    (ip[3]       & 0x0000FF);
	    }
	} else {
	    session = new ClusteredHttpSession
		(clusterService, this, id, idByte, sessionTimeout);
	    if (sessionHostmask != 0) {
		byte ip [] = request.socket.getInetAddress().getAddress();
		session.ip =
		    (ip[0] << 24) +
		    (ip[1] << 16 & 0xFF0000) +
		    (ip[2] <<  8 & 0x00FF00) +
		    (ip[3]       & 0x0000FF);
	    }
	    clusterService.registerSession(session);
	}

	request.session = session;

	if (DEBUG_HTTP_SESSIONS) {
	    System.out.println("Created session with id '" + id + "' at " +
			       new Date(session.getCreationTime()) +
			       ", secureRequest: " + secureRequest);
	}
	if (config.getSendSessionCookie() && !useSSLSession) {
	    response.sessionCookiePrefix = sessionCookiePrefix;
	    response.sessionCookieValue = idByte;
	}
	synchronized (sessions) {
	    sessions.put(id,session);
	}

	if (SHARE_AUTH_USER) {
	    session.user = tryFindUser (id);
	}

        if (ApplicationServer.DMS_GATE) {
            session.setSessionActivationToken(session.getSessionActivationMetric().start());
        }

        if (sessionListeners != null) {
	    HttpSessionListener [] sl = sessionListeners;
	    for (int i = 0; i < sl.length; i++)
		sl[i].sessionCreated
		    (new HttpSessionEvent(session));
	}
	if (sessionTracker != null) {
	    for (int i = 0; i < sessionTracker.length; i++) {
		try {
		    // reload the tracker if it was invalidated or its class or source changed
		    if (sessionTracker[i].autoReload
                        && (sessionTracker[i].invalidated
                            || (
                                    sessionTracker[i].file != null
                                    && (
                                        sessionTracker[i].file.lastModified() >
                                        sessionTracker[i].binaryLastModified
                                        || (
                                            sessionTracker[i].sourceFile != null
                                            && sessionTracker[i].sourceFile.lastModified() >
                                            sessionTracker[i].sourceLastModified
                                            )))
                                )) {
			flushServlet(sessionTracker[i].name, true);
			sessionTracker[i] = findServlet(sessionTracker[i].name);
		    }
		    try {
			sessionTracker[i].servlet.service(request, response);
			
			if (sessionTracker[i].servlet instanceof HttpSessionBindingListener) {
			    session.putValue((i == 0
					      ? "sessionTracker"
					      : "sessionTracker" + i),
					     sessionTracker[i].servlet);
			}
		    } catch (Throwable e) {
			log("Error in " + sessionTracker[i].name, e, request);
		    }
		} catch (ServletException e) {
		    log("Error calling SessionTracker", e);
		}
	    }
	}
    }

    public JSPBeanInfo getBean(String implementationType, String type, List prefixes) {
	JSPBeanInfo result = new JSPBeanInfo();
	result.application = this;

	if (implementationType == null && type != null) {
	    if (type.equals("int")) {
		result.type = Integer.TYPE;
	    } else if (type.equals("long")) {
		result.type = Long.TYPE;
	    } else if (type.equals("float")) {
		result.type = Float.TYPE;
	    } else if (type.equals("double")) {
		result.type = Double.TYPE;
	    } else if (type.equals("boolean")) {
		result.type = Boolean.TYPE;
	    } else if (type.equals("byte")) {
		result.type = Byte.TYPE;
	    } else if (type.equals("char")) {
		result.type = Character.TYPE;
	    } else if (type.equals("short")) {
		result.type = Short.TYPE;
	    }

	    if (result.type != null)
		return result;
	}

	try {
	    try {
		if (implementationType != null) {
		    result.implementationType =
			implementationType.endsWith("[]")
			? ClassUtils.findClass(ClassUtils.getCodedNotation(implementationType), fLoader)
			: Class.forName(implementationType, true, fLoader);
		}
	    } catch (ClassNotFoundException e) {
		if (prefixes != null && implementationType.indexOf('.') < 0) {
		    for (int i = 0; i < prefixes.size(); i++) {
			try {
			    String pp = (String)prefixes.get(i);
			    if (!pp.endsWith(".*"))
				continue;

			    String s =
				pp.substring
				(0, pp.length() - 1).concat
				(implementationType);

			    result.implementationType =
				s.endsWith("[]")
				? ClassUtils.findClass(ClassUtils.getCodedNotation(s), fLoader)
				: Class.forName(s, true, fLoader);
			    implementationType = s;
			    break;
			} catch (ClassNotFoundException e2) {
			    /*IGNORE*/
			}
		    }
		}

		if (result.implementationType == null)
		    throw e;
	    }

	    try {
		result.type = type.endsWith("[]")
		    ? ClassUtils.findClass(ClassUtils.getCodedNotation(type), fLoader)
		    : Class.forName(type, true, fLoader);
	    } catch (ClassNotFoundException e) {
		if (prefixes != null && type.indexOf('.') < 0) {
		    for (int i = 0; i < prefixes.size(); i++) {
			try {
			    String pp = (String)prefixes.get(i);
			    if (!pp.endsWith(".*"))
				continue;

			    String s =
				pp.substring
				(0, pp.length() - 1).concat
				(type);

			    result.type = s.endsWith("[]")
				? ClassUtils.findClass(ClassUtils.getCodedNotation(s), fLoader)
				: Class.forName(s, true, fLoader);
			    type = s;
			    break;
			} catch (ClassNotFoundException e2) {
			    /*IGNORE*/
			}
		    }
		}

		if (result.type == null)
		    throw e;
	    }

	    if (result.implementationType == null)
		result.implementationType = result.type;

	    if (implementationType != null) {
		result.file = getClassFile(result.implementationType, false);
	    } else {
		result.file = getClassFile(result.type, false);
	    }
	    if (result.file != null) {
		result.lastModified = result.file.lastModified();

		if (implementationType != null) {
		    result.sourceFile = getClassFile(result.implementationType, true);
		} else {
		    result.sourceFile = getClassFile(result.type, true);
		}
		if (result.sourceFile != null) {
		    result.sourceLastModified = result.sourceFile.lastModified();
		}
	    } else {
		result.lastModified = -1;
	    }
	    return result;
	} catch (ClassNotFoundException e) {
	    if (implementationType != null && implementationType.indexOf('.') < 0) {
		return getBean("java.lang." + implementationType, type, prefixes);
	    } else if (type != null && type.indexOf('.') < 0) {
		return getBean(implementationType, "java.lang." + type, prefixes);
	    } else {
		return null;
	    }
	}
    }

    public void includeFile
	(HttpServletRequest request, HttpServletResponse response, File file)
	throws ServletException, IOException {

	include(request, response, file, SLASH_BYTESTRING, true, null);
    }

    public String getInitParameter(String name) {
	if (initParameters == null)
	    return null;
	return (String)initParameters.get(name);
    }

    public RequestDispatcher getNamedDispatcher(String name) {
	return getNamedDispatcher(new ByteString(name));
    }

    public RequestDispatcher getNamedDispatcher(ByteString servletName) {
	ServletRequestDispatcher dispatcher = new ServletRequestDispatcher(this);
	ByteString query = null;
	int index = servletName.indexOf('?');
	if (index >= 0) {
	    query = servletName.substring(index + 1, servletName.length());
	    servletName = servletName.substring(0, index);
	}
	dispatcher.requestURI = servletDir.concat(servletName);
	dispatcher.servletPath = dispatcher.requestURI;
	try {
	    ServletInstanceInfo sii = findServlet(servletName);
	    if (sii == null)
		return null;
	    dispatcher.info = sii;
	    if (sii.application != null)
		dispatcher.setApplication(sii.application);
	    if (query == null)
		return dispatcher;
	    return new GetParametersRequestDispatcher(this, dispatcher, query);
	} catch (ServletException e) {
	    return null;
	}
    }

    ServletInstanceInfo loadServlet (ByteString name)
	throws ClassNotFoundException, ServletException, IOException, JSPCompilationException {

	ThreadState state = ThreadState.getCurrentState();

	ServletDescriptor jspd =
	    config.getJSPDescriptor(name.toString());
	if (jspd != null) {
	    // jsp-file servlets are compiled by OJSP when it is available
	    Oc4jOjsp ojsp = (Oc4jOjsp) getAttribute("oracle.jsp.oc4jojsp.Oc4jOjsp");
            if (ojsp != null) {
		return getOjspJspFileServletInst(state, ojsp, name, jspd);
            }

	    getJSP((application.getServer().byteStringCache.getByteString(jspd.getJSPPage())));
	    ServletInstanceInfo sii;
	    synchronized (servletInstancesLock) {
		sii = (ServletInstanceInfo)servletInstances.get(application.getServer().byteStringCache.getByteString(jspd.getName()));
	    }
            return sii;
	}

	ServletDescriptor d = config.getServletDescriptor(name.toString(), true);
        if (d == null) {
            return null;
        }

	boolean shared = d.isShared();
        String clsname = d.getClassName();
        ByteString className;
        if (clsname == null) {
            className  = name;
        } else {
            className = application.getServer().byteStringCache.getByteString(clsname);
        }

        className = className.trim();
        Class servletClass = null;

        DynamicClassLoaderContext dlc = null;

	if (shared) {
	    ServletInstanceInfo sii = site.server.getSharedServlet(name);
	    if (sii != null) {
		return sii;
	    }
	}

	ServletInstanceInfo sii = new ServletInstanceInfo();
	sii.shared = shared;
	sii.name = (ByteString)name.clone();

        try {
            sii.type = servletClass = Class.forName(className.toString(), true, fLoader);
        } catch (NoClassDefFoundError ee) {
            // with DISALLOW_ALIAS a ClassNotFoundException is thrown instead
            if (DISALLOW_ALIAS)
                throw new ClassNotFoundException();
            // re-throw otherwise...
            throw ee;
        }

	sii.file = getClassFile(servletClass, false);
	if (sii.file != null) {
	    sii.binaryLastModified = sii.file.lastModified();

	    sii.sourceFile = getClassFile(servletClass, true);
	    if (sii.sourceFile != null) {
		sii.sourceLastModified = sii.sourceFile.lastModified();
	    } else {
		sii.sourceLastModified = -1;
	    }
	} else {
	    sii.binaryLastModified = -1;
	    sii.sourceLastModified = -1;
	}

	try {
	    sii.servlet = (Servlet)servletClass.newInstance();
	} catch (ClassCastException e) {
	    throw new ClassNotFoundException(className.toString() + " does not implement Servlet", e);
	} catch (Exception e) {
	    throw new ClassNotFoundException(className.toString(), e);
	}

	sii.config =
	    new DorbevelServletConfig(this, d.getInitParameters(), sii.name);
	sii.autoReload = d.getAutoReload();
	sii.runAsRoleName = d.getRunAsRoleName();

	ContextContainer tmpContext = state.contextContainer;
	ApplicationServerThread ast = (ApplicationServerThread)
	    Thread.currentThread();
	ServletInstanceInfo parentSII = ast.servletInfo;
	ast.servletInfo = sii;
	try {
	    state.contextContainer = this;
	    sii.servlet.init(sii.config);
	} finally {
	    ast.servletInfo = parentSII;
	    state.contextContainer = tmpContext;
	}

	if (shared) {
	    site.server.putSharedServlet(name, sii);
	}

	if (sii.servlet instanceof SingleThreadModel) {
	    sii.singleThreaded = true;
	}

	if (sii.servlet instanceof JSPServlet) {
	    if (jspServletInstance == null)
		jspServletInstance = sii;
	}
	if (sii.servlet instanceof JspServlet) {
	    if (ojspServletInstance == null) {
		ojspServletInstance = sii;
		ojsp = (JspServlet)sii.servlet;
	    }
	}

	return sii;
    }

    private boolean isJspPageExists(ByteString servletPath) throws ServletException {
	    if (config.getSimpleJspMapping()) {
		if (isJspExtension(servletPath)){
	            return true;
        	}
        	return false;
    	    }
    	    return ojsp.isJspPageExists(servletPath.toString());
    }

    private boolean isJspExtension(ByteString servletPath) {
    	if (servletPath.endsWith(jspextn) || servletPath.endsWith(JSPextn)) {
	    return true;
	}
	return false;
    }

    // loads a jsp-file servlet whose class is compiled by OJSP
    ServletInstanceInfo getOjspJspFileServletInst(ThreadState state, Oc4jOjsp ojsp, ByteString name, ServletDescriptor d)
	throws ClassNotFoundException, ServletException, IOException {

	boolean shared = d.isShared();
	Class servletClass = ojsp.getJspClass(null, d.getJSPPage());
	String clsname = servletClass.getName();

	if (shared) {
	    ServletInstanceInfo sii = site.server.getSharedServlet(name);
	    if (sii != null) {
		return sii;
	    }
	}

	ServletInstanceInfo sii = new ServletInstanceInfo();
	sii.shared = shared;
	sii.name = (ByteString)name.clone();
	sii.type = servletClass;
	sii.file = ojsp.getJspClassFile(null, d.getJSPPage());
	if (sii.file != null)
	    sii.binaryLastModified = sii.file.lastModified();

	sii.sourceFile = getJspSrcFile(d.getJSPPage());
	if (sii.sourceFile != null) {
	    sii.sourceLastModified = sii.sourceFile.lastModified();
	}

	try {
	    sii.servlet = (Servlet)servletClass.newInstance();
	} catch (ClassCastException e) {
	    throw new ClassNotFoundException(clsname.toString() + " does not implement Servlet", e);
	} catch (Exception e) {
	    throw new ClassNotFoundException(clsname.toString(), e);
	}

	sii.config = new DorbevelServletConfig(this, d.getInitParameters(), sii.name);
	sii.autoReload = d.getAutoReload();
	sii.runAsRoleName = d.getRunAsRoleName();

	ContextContainer tmpContext = state.contextContainer;
	ApplicationServerThread ast = (ApplicationServerThread)Thread.currentThread();
	ServletInstanceInfo parentSII = ast.servletInfo;
	ast.servletInfo = sii;
	try {
	    state.contextContainer = this;
	    sii.servlet.init(sii.config);
	} finally {
	    ast.servletInfo = parentSII;
	    state.contextContainer = tmpContext;
	}

	if (shared) {
	    site.server.putSharedServlet(name, sii);
	}

	if (sii.servlet instanceof SingleThreadModel) {
	    sii.singleThreaded = true;
	}

	setJspFileServletInstanceInfo(d.getJSPPage(), sii);
	return sii;
    }

    private void setJspFileServletInstanceInfo(String jspfile, ServletInstanceInfo sii) {
	jspfileServletInstances.put(jspfile, sii);
    }
}
