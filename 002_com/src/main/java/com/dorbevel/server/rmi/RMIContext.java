/*
 * Implements a JNDI naming context on top of an RMIServer and keeps a local cache of bindings,
 * mapping each name to an RMIBinding that holds a live object, the subcontext marker string, or
 * serialized bytes received from cluster peers. A lookup tries, in order, the local cache, the
 * parent or default context, the application namespace and finally the server, then caches what it
 * finds. Writes go to the server first and only update the cache once the server call succeeds.
 * Bindings whose distribution mode has bit 1 set are streamed out by writeEntries, and readEntries
 * reads them back in. The bindings map is guarded by locking on itself, and lookupLocalObject
 * takes the server lock before the bindings lock.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.naming.FlatNameParser;
import com.dorbevel.naming.MapNamingEnumeration;
import com.dorbevel.naming.SubContext;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.NamespaceAccessController;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;
import com.dorbevel.util.ArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class RMIContext implements Context {
    // This value is also use as reply by the "list" request
    public static final String CONTEXT_STRING = "<context>";

    /**
     * Resolved lazily by getApplicationContext from the domain name when not set explicitly.
     */
    private ApplicationContext applicationContext;

    protected String domain;

    protected RMIServer server;

    /**
     * May be null; addToEnvironment creates it on demand, and close clears it.
     */
    protected Map environment;

    /**
     * Local cache of name to RMIBinding; every access synchronizes on this map, and close sets it
     * to null.
     */
    protected Map bindings = new HashMap();

    protected ClassLoader classLoader;

    /**
     * Only a dedicated context destroys its server on close.
     */
    protected boolean dedicated;

    boolean shuffle = false;

    /**
     * Key looked up in the environment and, failing that, as a system property by
     * setNeedToShuffle.
     */
    public final String LBLProperty = "LoadBalanceOnLookup";

    /**
     * Target server address and port; -1 and null mean unset, filled either from the constructor
     * or from a single-server provider URL.
     */
    protected InetAddress _address = null;

    protected int _port = -1;

    private boolean _hasClusterProviderURL = false;

    /**
     * When true, lookup skips this context's own cache but still consults the default context and
     * the server.
     */
    private boolean noRMIContextCache = false;

    public void setNoRMIContextCache(boolean flag) {
        noRMIContextCache = flag;
    }

    /**
     * A null server yields a fresh client-side RMIServer; a non-negative port and a non-null
     * address override anything parsed from the provider URL.
     */
    RMIContext(RMIServer server, String domain, Map environment, boolean dedicated, InetAddress address, int port) {
        this.dedicated = dedicated;

        // there are three ways to get this flag: 1. -DNoRMIContextCache
        // 2. environment variable 3. setNoRMIContextCache
        Object value = (environment == null ? null : environment.get("NoRMIContextCache"));

        // An environment entry wins over the system property; any environment value other than
        // "true" (case ignored) turns the flag off.
        noRMIContextCache
                = ((value == null) ? Boolean.getBoolean("NoRMIContextCache") : "true".equalsIgnoreCase((String) value));

        if (server == null) {
            this.server = new RMIServer(null);
        } else {
            this.server = server;
        }

        this.domain = domain;

        this.environment = environment;
        setNeedToShuffle();
        // we only want to check for a class loader if this isn't a client context
        if (server == null || server.server == null) {
            // An explicit class loader from the environment is honoured only when there is no
            // server or no application server behind it; otherwise getClassLoader resolves one
            // lazily.
            ClassLoader loader = (ClassLoader) (environment == null ? null : environment.get("classLoader"));

            if (loader != null) {
                classLoader = loader;
            }
        }

        if (address != null) {
            _address = address;
        }

        if (port > -1) {
            _port = port;
        }

        // check the provider URL for a single server or a cluster
        if (environment != null) {
            String providerURL = (String) environment.get(Context.PROVIDER_URL);

            if (providerURL != null) {
                // Only when no explicit address or port was given is the URL parsed for host and
                // port; otherwise it is only checked for being a comma-separated cluster list.
                if (_address == null && _port < 0) {
                    parseProviderURL(providerURL);
                } else {
                    // address/port information provided in constructure signature plus provider URL specifies list of
                    // IP addresses and ports.
                    verifyClusterProviderURL(providerURL);
                }
            }
        }
    }

    RMIContext(RMIServer server, String domain, Map environment, boolean dedicated) {
        this(server, domain, environment, dedicated, null, -1);
    }

    /**
     * Tries the local cache, then the default context for named domains, then the application
     * namespace, then the server, and caches the result with distribution mode 3.
     */
    public Object lookup(String name) throws NamingException {
        if (server == null) {
            throw new NamingException("Context is closed");
        }

        if (RMIServer.DEBUG) {
            System.out.println("RMI-Context " + domain + ": lookup: " + name);
        }

        try {
            Object object = (noRMIContextCache ? null : lookupLocalObject(name));

            // TODO:Compare this equality
            if (object == CONTEXT_STRING) {
                return new SubContext(this, name);
            }

            if ((object == null) && (domain != null)) {
                object = server.defaultContext.lookupLocalObject(name);
            }

            if (object != null) {
                return CONTEXT_STRING.equals(object) ? new SubContext(this, name) : object;
            }

            if (object == null) {
                // lookup object in application namespace
                try {
                    if (getApplicationContext() != null) {
                        // Lookup failures in the application namespace are ignored so the search
                        // falls through to the server.
                        object = getApplicationContext().lookup(name, false);
                    }
                } catch (NamingException e) {
                }

                if (object != null) {
                    // A Remote or Serializable object is unbound from the application namespace
                    // and cached in this context instead; any other type is discarded and the
                    // server is asked.
                    if ((object instanceof java.rmi.Remote) || (object instanceof java.io.Serializable)) {
                        // move the object from the namespace to the context
                        getApplicationContext().unbind(name);
                    } else {
                        object = null;
                    }
                }
            }

            // if the application doesn't have what we need then check Server Global Context
            if (object == null) {
                object = server.lookup(this, name);
            }

            if (object == null) {
                throw new NameNotFoundException(name + " not found");
            }

            // Replacing an equal string with the constant makes the identity checks here and on
            // the next cached lookup recognise it as a subcontext.
            if (CONTEXT_STRING.equals(object)) {
                object = CONTEXT_STRING;
            }

            putBinding(name, object, 3);

            return (CONTEXT_STRING == object) ? new SubContext(this, name) : object;
        } catch (RemoteException e) {
            // RemoteExceptions are rewrapped as NamingException, keeping the remote detail as root
            // cause when present.
            NamingException ne = new NamingException(e.getMessage());

            if (e.detail != null) {
                ne.setRootCause(e.detail);
            }

            throw ne;
        }
    }

    public Object lookup(Name name) throws NamingException {
        // An empty name refers to this context itself.
        if (name.size() == 0) {
            return this;
        }

        return lookup(name.toString());
    }

    public void bind(String name, Object object) throws NamingException {
        bind(name, object, 3);
    }

    /**
     * The local cache is checked before the server, so a name already cached here is rejected
     * without a server call; on success the object is cached with the given mode.
     */
    public void bind(String name, Object object, int distributionMode) throws NamingException {
        if (server == null) {
            throw new NamingException("Context is closed");
        }

        if (getBinding(name) != null) {
            throw new NameAlreadyBoundException("Use rebind to override");
        }

        try {
            server.bind(this, name, object, distributionMode);
        } catch (java.rmi.AlreadyBoundException e) {
            throw new NameAlreadyBoundException("Use rebind to override");
        } catch (RemoteException e) {
            NamingException ne = new NamingException(e.getMessage());

            if (e.detail != null) {
                ne.setRootCause(e.detail);
            }

            throw ne;
        }

        putBinding(name, object, distributionMode);
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    public void rebind(String name, Object object) throws NamingException {
        rebind(name, object, 3);
    }

    /**
     * Unlike bind, no existence check is done, and the cache entry is overwritten after the server
     * accepts it.
     */
    public void rebind(String name, Object object, int distributionMode) throws NamingException {
        if (name == null) {
            throw new NullPointerException("name was null");
        }

        if (server == null) {
            throw new NamingException("Context is closed");
        }

        try {
            server.rebind(this, name, object, distributionMode);
        } catch (RemoteException e) {
            NamingException ne = new NamingException(e.getMessage());

            if (e.detail != null) {
                ne.setRootCause(e.detail);
            }

            throw ne;
        }

        putBinding(name, object, distributionMode);
    }

    public void rebind(Name name, Object object) throws NamingException {
        rebind(name.toString(), object);
    }

    /**
     * The server unbind happens first, so a failure leaves the cached entry in place.
     */
    public void unbind(String name) throws NamingException {
        if (server == null) {
            throw new NamingException("Context is closed");
        }

        try {
            server.unbind(this, name);
        } catch (IOException e) {
            NamingException ne = new NamingException(e.getMessage());

            ne.setRootCause(e);
            throw ne;
        }

        removeBinding(name);
    }

    /**
     * Removes the name from the local cache only, without telling the server.
     */
    public void removeBinding(String name) {
        synchronized (bindings) {
            bindings.remove(name);
        }
    }

    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    /**
     * The NameAlreadyBoundException thrown inside the try is not caught; only a
     * NameNotFoundException for the new name leads to binding it with the old value and unbinding
     * the old name.
     */
    public void rename(String oldname, String newname) throws NamingException {
        if (server == null) {
            throw new NamingException("Context is closed");
        }

        try {
            lookup(newname);
            throw new NameAlreadyBoundException(newname + " is already bound");
        } catch (NameNotFoundException e) {
            bind(newname, lookup(oldname), 3);
            unbind(oldname);
        }
    }

    public void rename(Name oldname, Name newname) throws NamingException {
        rename(oldname.toString(), newname.toString());
    }

    public NamingEnumeration list(String name) throws NamingException {
        return listRemote(name, false);
    }

    /**
     * Lists only this context's cached bindings, without user or address checks.
     */
    public NamingEnumeration listLocal(String name, boolean bind) throws NamingException {
        if (server == null) {
            throw new NamingException("Context is closed");
        }

        Map  map        = listLocalContext(name, bind, null, null);
        NamingEnumeration enum1 = createEnumeration(map, bind, name);

        return enum1;
    }

    private NamingEnumeration listRemote(String name, boolean bind) throws NamingException {
        if (server == null) {
            throw new NamingException("Context is closed");
        }

        Map            map = listRemoteContext(name, bind);
        NamingEnumeration enum1 = createEnumeration(map, bind, name);

        return enum1;
    }

    /**
     * The server returns the listing as a Map shaped like listLocalContext's result; I/O and class
     * errors become NamingExceptions with the original as root cause.
     */
    private Map listRemoteContext(String name, boolean bind) throws NamingException {
        try {
            return (Map) server.list(this, name, bind);
        } catch (IOException e) {
            NamingException ne = new NamingException(e.getMessage());

            ne.setRootCause(e);
            throw ne;
        } catch (ClassNotFoundException e) {
            NamingException ne = new NamingException(e.getMessage());

            ne.setRootCause(e);
            throw ne;
        }
    }

    /**
     * Rewrites subcontext markers in the given map in place before wrapping it in an enumeration.
     */
    private NamingEnumeration createEnumeration(Map map, boolean bind, String name) {
        Iterator      iter = map.entrySet().iterator();
        NamingEnumeration enum1;

        if (bind) {
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object[]  o     = (Object[]) entry.getValue();

                // With bind true each value is an array of class name and object; a marker becomes
                // a SubContext whose path is the listed name plus the key, e.g. listing "a" with
                // key "b" gives "a/b", while the root listing gives just "b".
                if (CONTEXT_STRING.equals(o[1])) {
                    String s = (name.equals("") ? "" : name + "/") + (String) entry.getKey();

                    o[1] = new SubContext(this, s);
                    o[0] = o[1].getClass().getName();
                }
            }

            return new MapNamingEnumeration(map, bind);
        }

        // subcontexts are reported to the client with the javax.naming.Context type name
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();

            if (CONTEXT_STRING.equals(entry.getValue())) {
                entry.setValue("javax.naming.Context");
            }
        }

        enum1 = new MapNamingEnumeration(map, bind);

        return enum1;
    }

    /* Lists local objects.  For internal use only.
       Use <code>listLocal(String, bind)</code> for JNDI compliance.
    */
    public Map listLocalContext(String name, boolean bind, User user, AddressContainer remoteAddress) {
        boolean rootContext = name.equals("");
        Map     map         = new HashMap();

        synchronized (bindings) {
            Iterator iter = bindings.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String      entryname = (String) entry.getKey();

                if ((rootContext && (entryname.indexOf('/') < 0))
                        || ((entryname.lastIndexOf('/') == name.length()) && entryname.startsWith(name))) {
                    try {
                        // Entries whose value cannot be obtained throw NamingException and are
                        // silently left out of the listing.
                        Object object = ((RMIBinding) entry.getValue()).getValue();
                        // Strip off this context's name, leaving the local name.
                        String objectName = !rootContext ? entryname.substring(name.length() + 1) : entryname;

                        // check for namespace permissions only when a user is given
                        if ((user != null) && !getNamespaceAccessController().hasReadAccess(objectName, user, remoteAddress)) {
                            continue;
                        }

                        // if bind = true then object is added to the map
                        // with all its state else (bind = false) the name
                        // of the object is added with its
                        // remote interface (SessionContainer is removed)
                        if (bind) {
                            Object[] tempMap = new Object[2];

                            tempMap[0] = object.getClass().getName();
                            tempMap[1] = object;
                            map.put(objectName, tempMap);
                        } else {
                            // Remote object
                            // add the name of the object with
                            // the remote interface only
                            String classname = null;

                            // For a Remote object the reported type is an interface extending
                            // Remote that is neither ClusterOnly nor SessionContainer; if several
                            // qualify, the last one in getInterfaces order wins, and with none the
                            // concrete class name is used.
                            if (object instanceof Remote) {
                                Class[] inters = object.getClass().getInterfaces();

                                // take the remote Interfaces (not SessionContainer)
                                for (int i = 0; i < inters.length; i++) {
                                    // The three Class objects are loaded on first use and cached
                                    // in static fields; a missing class surfaces as
                                    // NoClassDefFoundError.
                                    if ((remoteClass == null ? (remoteClass = classForName("java.rmi.Remote")) : remoteClass).isAssignableFrom(inters[i])
                                            && !(clusterOnlyClass == null ? (clusterOnlyClass = classForName("com.dorbevel.server.rmi.ClusterOnly")) : clusterOnlyClass).isAssignableFrom(
                                                    inters[i])
                                            && (inters[i]
                                            != (sessionContainerClass == null ? (sessionContainerClass = classForName("com.dorbevel.server.ejb.SessionContainer"))
                                            : sessionContainerClass))) {
                                        classname = inters[i].getName();
                                    }
                                }

                                if (classname == null) {
                                    classname = object.getClass().getName();
                                }
                            } else {
                                classname = object.getClass().getName();
                            }

                            // String was bound to the context
                            map.put(objectName, CONTEXT_STRING.equals(object) ? CONTEXT_STRING : classname);
                        }
                    } catch (NamingException e) {
                    }
                }
            }
        }

        return map;
    }

    public NamingEnumeration list(Name name) throws NamingException {
        return list(name.toString());
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return listRemote(name, true);
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return listBindings(name.toString());
    }

    /**
     * Emptiness is judged from this context's cached bindings only, then the name is unbound
     * through the server.
     */
    public void destroySubcontext(String name) throws NamingException {
        NamingEnumeration enum1 = listLocal(name, false);

        if (enum1.hasMore()) {
            throw new ContextNotEmptyException();
        }

        unbind(name);
    }

    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    /**
     * Binds the marker string through the normal bind path, then the lookup converts it into a
     * SubContext.
     */
    public Context createSubcontext(String name) throws NamingException {
        // lock is obtained to prevent conflicts from competing instances
        synchronized (bindings) {
            bind(name, CONTEXT_STRING);

            return (Context) lookup(name);
        }
    }

    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    public Object lookupLink(Name name) throws NamingException {
        return lookupLink(name.toString());
    }

    public NameParser getNameParser(String name) throws NamingException {
        return FlatNameParser.getInstance();
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return getNameParser(name.toString());
    }

    public String composeName(String name, String prefix) throws NamingException {
        Name result = composeName(new CompositeName(name), new CompositeName(prefix));

        return result.toString();
    }

    /**
     * Appends name to a copy of prefix, so prefix "a" and name "b/c" give "a/b/c" without changing
     * prefix.
     */
    public Name composeName(Name name, Name prefix) throws NamingException {
        Name result = (Name) prefix.clone();

        result.addAll(name);

        return result;
    }

    /**
     * Returns the previous value for the property, or null if none.
     */
    public Object addToEnvironment(String propName, Object val) throws NamingException {
        if (environment == null) {
            environment = new HashMap(5, 0.75f);
        }

        synchronized (environment) {
            return environment.put(propName, val);
        }
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        if (environment == null) {
            return null;
        }

        synchronized (environment) {
            return environment.remove(propName);
        }
    }

    /**
     * Returns a copy, so changes to the result do not affect this context; a null environment
     * gives an empty table.
     */
    public Hashtable getEnvironment() throws NamingException {
        if (environment == null) {
            return new Hashtable();
        }

        return new Hashtable(environment);
    }

    // tells whether the OPMN property is set to true in the environment
    public boolean getOpmnFlag() {
        // True only when the environment holds an OPMN entry equal to "true" ignoring case.
        if (environment == null) {
            return false;
        }

        String opmn = (String) environment.get("OPMN");

        return ("true".equalsIgnoreCase(opmn));
    }

    /**
     * Every context reports the empty root name, including SubContexts built on it.
     */
    public String getNameInNamespace() throws NamingException {
        return "";
    }

    /**
     * Non-dedicated contexts ignore close; after a dedicated close the null server makes the
     * public operations fail with "Context is closed".
     */
    public void close() throws NamingException {
        if (dedicated && (server != null)) {
            server.destroy("Context closed");
            environment = null;
            server      = null;
            domain      = null;
            bindings    = null;
        }
    }

    /**
     * Returns the cached object for the name after decoding byte arrays received from the cluster,
     * or null when nothing usable is cached, so the caller continues with other sources.
     */
    public Object lookupLocalObject(String name) throws RemoteException, NamingException {
        synchronized (server) {
            synchronized (bindings) {
                Object object = getBinding(name);

                if (RMIServer.DEBUG) {
                    System.out.println("Binding for " + name + ": " + object);
                }

                // With no local entry and an application that has a parent, the parent's context
                // answers, and its result, even null, is returned directly.
                if ((object == null) && (getApplicationContext() != null)) {
                    String name2 = getApplicationContext().getParentName();

                    if (name2 != null) {
                        RMIContext context2 = server.getContext(name2, null, null, false, false);

                        if (context2 != null) {
                            return context2.lookupLocalObject(name);
                        }
                    }
                }

                if (object != null) {
                    if (object instanceof byte[]) {
                        byte[] bytes = (byte[]) object;

                        // bind of an object, unbind the array, store the object instead
                        if ((bytes.length > ClusteredRMIService.CONTEXTVALUE_HEADER.length) && ArrayUtils.compare(bytes, 0,
                                ClusteredRMIService.CONTEXTVALUE_HEADER.length, ClusteredRMIService.CONTEXTVALUE_HEADER, 0,
                                ClusteredRMIService.CONTEXTVALUE_HEADER.length)) {
                            // Because the entry is removed before decoding, a decode failure
                            // leaves the name uncached here.
                            removeBinding(name);

                            try {
                                object = ClusteredRMIService.decompressObject(bytes, getClassLoader());
                                putBinding(name, object, 3);
                            } catch (java.io.IOException e) {
                                RemoteException re
                                        = new OrionRemoteException("IO Error: " + e.getMessage(), e);

                                if (RMIServer.DEBUG) {
                                    re.printStackTrace();
                                }

                                throw re;
                            } catch (ClassNotFoundException e) {
                                RemoteException re
                                        = new OrionRemoteException("ClassNotFoundException: " + e.getMessage(), e);

                                if (RMIServer.DEBUG) {
                                    re.printStackTrace();
                                }

                                throw re;
                            } catch (Throwable e) {
                                if (RMIServer.DEBUG) {
                                    e.printStackTrace();
                                }

                                if (getApplicationContext() != null) {
                                    getApplicationContext().getApplication().log("Error deserializing RMI object", e);
                                } else {
                                    server.server.log("Error deserializing RMI object", e);
                                }

                                throw new OrionRemoteException("Error serializing RMI Object", e);
                            }
                        } else if ((bytes.length > ClusteredRMIService.CONTEXTVALUE_HEADER.length) && ArrayUtils.compare(bytes, 0,
                                ClusteredRMIService.CONTEXTVALUE_HEADER.length, ClusteredRMIService.REMOTE_CONTEXTVALUE_HEADER, 0,
                                ClusteredRMIService.CONTEXTVALUE_HEADER.length)) {
                            // remote access, ask peer about remote interface
                            removeBinding(name);

                            byte[] tmpHost = null;
                            int    tmpPort = 0;

                            try {
                                DataInputStream  din  = new DataInputStream(new ByteArrayInputStream(bytes, ClusteredRMIService.CONTEXTVALUE_HEADER.length, bytes.length));
                                InetAddress remote;

                                tmpHost = new byte[4];
                                din.read(tmpHost);

                                try {
                                    remote = InetAddress.getByName(((char) tmpHost[0] & 0xFF) + "." + ((char) tmpHost[1] & 0xFF) + '.' + ((char) tmpHost[2] & 0xFF) + '.'
                                            + ((char) tmpHost[3] & 0xFF));
                                    tmpPort = din.readInt();

                                    // When the peer is this server itself, nothing is cached and
                                    // null is returned; the wildcard address is rejected because
                                    // other nodes could not reach it.
                                    if (remote.equals(server.address) && (tmpPort == server.port) && (server.server != null)) {
                                        // must make sure that server is accessible from remote
                                        // nodes. If 0 was set as host ip in multi-node cluster, it is a problem
                                        if (remote.equals(InetAddress.getByName("0.0.0.0"))) {
                                            throw new OrionRemoteException("Received remote binding"
                                                    + " with localhost as target, " + "problem cause is most likely a) a local loopback in "
                                                    + "rmi.xml or b) forgot to add an explicit IP as host in rmi.xml; "
                                                    + "an example of how it should look: <rmi-server host=\""
                                                    + "my.explicit.ip.com\">.");
                                        }

                                        object = null;
                                    } else {
                                        // Otherwise the peer is contacted with the cluster
                                        // credentials, and the object it returns is cached here.
                                        RMIConnection c = server.getConnection(remote, tmpPort,
                                                server.config.getClusterUsername(), server.config.getClusterPassword(),
                                                server.defaultContext, true, null, false);

                                        object = c.lookup(this, name);
                                        putBinding(name, object, 3);
                                    }
                                } catch (UnknownHostException e) {
                                    throw new java.rmi.UnknownHostException("Unknown host: " + e.getMessage(), e);
                                }
                            } catch (java.io.IOException e) {
                                RemoteException re
                                        = new OrionRemoteException("IO Error: " + e.getMessage(), e);

                                throw re;
                            }
                        }
                    }

                    // Cached remote proxies are filtered when a provider URL is configured:
                    // credentials given in the environment must equal the proxy connection's, and
                    // the connection must target this context's address and port.
                    if (object instanceof DorbevelRemote && environment != null) {
                        DorbevelRemote    remote = (DorbevelRemote) object;
                        RMIConnection connection = remote.getInvocationHandler().connection;
                        String    rmiURL     = (String) environment.get(Context.PROVIDER_URL);

                        if (rmiURL != null) {
                            String  userName          = (String) environment.get(Context.SECURITY_PRINCIPAL);
                            String  password          = (String) environment.get(Context.SECURITY_CREDENTIALS);
                            boolean usernameCompliant = true;

                            if ((userName != null) || (password != null)) {
                                usernameCompliant = ((connection.getUsername() != null) && connection.getUsername().equals(userName)
                                        && (connection.getPassword() != null) && connection.getPassword().equals(password));
                            }

                            if (usernameCompliant) {
                                RMIContext rmiContext = connection.domain;
                                InetAddress address   = connection.getAddress();

                                // only hand out the cached object if it belongs to the server of the provider URL
                                if (_address != null && _address.equals(address) && _port == connection.getPort()) {
                                    return object;
                                }

                                // A null return here makes lookup fetch a fresh object from the
                                // server rather than reuse a proxy bound to another connection.
                                return null;
                            } else {
                                return null;
                            }
                        }
                    }

                    if (object != null) {
                        return object;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Creates missing parent markers recursively, so putting "a/b/c" also marks "a/b" and then "a"
     * as subcontexts with the same mode.
     */
    protected void putBinding(String name, Object object, int distributionMode) {
        // fill up context hierarchy automatically (for JNDI compliance)
        if (name.indexOf('/') >= 0) {
            String context = name.substring(0, name.lastIndexOf('/'));

            try {
                if (getBinding(context) == null) {
                    putBinding(context, CONTEXT_STRING, distributionMode);
                }
            } catch (NamingException e) {
            }
        }

        synchronized (bindings) {
            // with flag 4 set, an already deserialized object stored under
            // this name is not replaced by a byte[]
            if ((distributionMode & 4) != 0) {
                RMIBinding previousBinding = (RMIBinding) bindings.get(name);

                if ((previousBinding != null) && !previousBinding.isByteArray() && (object instanceof byte[])) {
                    // dont override
                    return;
                }
            }

            bindings.put(name, new RMIBinding(object, distributionMode));
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate without holding it.
     */
    public Set getBoundNames() {
        synchronized (bindings) {
            return new HashSet(bindings.keySet());
        }
    }

    /**
     * Returns the stored value, or for unbound java:comp names a server administrator or a
     * resource resolved through the application; otherwise null.
     */
    protected Object getBinding(String name) throws NamingException {
        synchronized (bindings) {
            RMIBinding binding = (RMIBinding) bindings.get(name);

            if (binding == null) {
                if (name.startsWith("java:comp/")) {
                    // Returning the server administrator
                    if (name.equals("java:comp/ServerAdministrator") && (server != null) && (server.server != null)) {
                        // A new administrator object is built on every such lookup, and only when
                        // an application server exists.
                        return new DefaultApplicationServerAdministrator(server.server);
                    } else if (name.startsWith("java:comp/resource") && (applicationContext != null)) {

                        Object reponce = ApplicationContext.handleResourceLookup(applicationContext.getApplication(), name);

                        if (reponce != null) {
                            return reponce;
                        }
                    }
                }

                return null;
            } else {
                return binding.getValue();
            }
        }
    }

    /**
     * Resolved once and cached: the application's beans loader, else the default application's,
     * else the loader of this class.
     */
    public ClassLoader getClassLoader() {
        if (classLoader == null) {
            if (getApplicationContext() != null) {
                classLoader = getApplicationContext().getApplication().getBeansClassLoader();
            } else if (server.getApplicationServer() != null) {
                Application qEvermindappl
                        = server.getApplicationServer().getDefaultApplication();

                if (qEvermindappl != null) {
                    classLoader = qEvermindappl.getBeansClassLoader();
                }
            }

            if (classLoader == null) {
                classLoader = this.getClass().getClassLoader();
            }
        }

        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Reads a UTF name, an int mode, an int length and that many raw bytes, and caches the bytes
     * undecoded; lookupLocalObject decodes them on first access.
     */
    public void readEntry(java.io.DataInputStream reader) throws java.io.IOException {
        java.lang.String name           = reader.readUTF();
        int    distributionMode = reader.readInt();
        int    length           = reader.readInt();
        byte[] serial           = new byte[length];

        reader.readFully(serial);

        if (RMIServer.DEBUG) {
            System.out.println("Putting binding: " + name + " (" + distributionMode + ")");
        }

        putBinding(name, serial, distributionMode);
    }

    /**
     * Tags 1 and 2 each introduce one entry; any other value, including the 3 written by
     * writeEntries or -1 at end of stream, ends reading.
     */
    public void readEntries(java.io.DataInputStream reader) throws java.io.IOException {
        while (true) {
            switch (reader.read()) {
            case 1:
                // entry
                readEntry(reader);
                break;
            case 2:
                readEntry(reader);
                break;
            default:
                return;
            }
        }
    }

    // Put every entry with the distribute flag into the output stream
    public void writeEntries(DataOutputStream writer) throws java.io.IOException {
        // take a copy of bindings here to avoid exceptions due to
        // client lookups trying to add bindings while writing
        Map  tmpbindings;

        // Copying under the lock keeps the lock short while the slower stream writes proceed on
        // the snapshot.
        synchronized (bindings) {
            tmpbindings = new HashMap(bindings);
        }

        Iterator iter = tmpbindings.entrySet().iterator();

        while (iter.hasNext()) {
            java.util.Map.Entry entry  = (java.util.Map.Entry) iter.next();
            Object             key    = entry.getKey();
            RMIBinding                object = (RMIBinding) entry.getValue();

            try {
                Object obj = object.getValue();

                // Only bindings whose mode has bit 1 set are sent, which includes the default mode
                // 3; entries whose value cannot be read are logged and skipped.
                if ((object.getDistributionMode() & 1) != 0) {
                    server.writeEntry(writer, (String) key, obj, object.getDistributionMode());
                }
            } catch (NamingException e) {
                if ((getApplicationContext() != null) && (getApplicationContext().getApplication() != null)) {
                    getApplicationContext().getApplication().log("Error sending naming context to cluster", e);
                }
            }
        }

        // Terminator that readEntries treats as end of entries.
        writer.write(3);
    }

    /**
     * Drops every cached proxy whose invocation handler uses the given connection, compared by
     * identity; the iterator's remove keeps the loop valid while the map shrinks.
     */
    public void unbindAll(RMIConnection oc) {
        synchronized (bindings) {
            Iterator iter = bindings.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();

                Object value = ((RMIBinding) entry.getValue()).value;

                if (value instanceof DorbevelRemote) {
                    DorbevelRemote remote = (DorbevelRemote) value;

                    if (remote.getInvocationHandler().connection == oc) {
                        iter.remove();
                    }
                }
            }
        }
    }

    public String toString() {
        return("[RMI context " + (domain == null ? "<global>" : domain) + "]");
    }

    public NamespaceAccessController getNamespaceAccessController() {
        if (getApplicationContext() == null) {
            return null;
        } else {
            return getApplicationContext().getNamespaceAccessController();
        }
    }

    public void setApplicationContext(ApplicationContext c) {
        applicationContext = c;
    }

    public String getName() {
        return domain;
    }

    /**
     * Resolves the context from the application server on first call: the default application when
     * there is no domain, else the application named by the domain. Instantiation failures are
     * ignored and leave the result null, so later calls try again.
     */
    public ApplicationContext getApplicationContext() {
        try {
            if ((applicationContext == null) && (server.getApplicationServer() != null)) {
                Application application = (domain == null ? server.getApplicationServer().getDefaultApplication()
                        : server.getApplicationServer().getApplication(domain, null));

                if (application != null) {
                    applicationContext = application.getContext();
                }
            }
        } catch (InstantiationException e) {
        }

        return applicationContext;
    }

    public boolean needToShuffle() {
        return shuffle;
    }

    /**
     * An environment value only ever turns shuffling on when it is "true"; only a missing value
     * defers to the system property. Errors are printed and leave the flag as it was.
     */
    void setNeedToShuffle() {
        try {
            String lbl = null;

            if (environment != null) {
                lbl = (String) environment.get(LBLProperty);
            }

            if (lbl == null) {
                shuffle = Boolean.getBoolean(LBLProperty);
            } else {
                if (lbl.equalsIgnoreCase("true")) {
                    shuffle = true;
                }
            }
        } catch (Throwable t) {
            System.out.println("Error trying to read property LoadBalanceOnLookup lookup: " + t);
        }
    }

    InetAddress getInetAddress() {
        return _address;
    }

    int getPort() {
        return _port;
    }

    /**
     * A comma-separated list only marks a cluster URL; a single entry must use the ormi scheme.
     * For a remainder of "h:1234/x" after "://", the path is cut to give "h:1234", so port 1234
     * and host "h"; without a colon port 23791 is used.
     */
    private void parseProviderURL(String url) {
        StringTokenizer st = new StringTokenizer(url, ",");

        if (st.countTokens() > 1) {
            // we are dealing with a provider URL that contains a list of RMI servers
            _hasClusterProviderURL = true;

            return;
        }

        // parse out the host and port portions of the provider url.  We're only interested in a url identifying
        // a single RMI server
        String content = st.nextToken();

        // if the provider url does not contain the ormi prefix, then it is not we nor do we want it.
        if (!content.startsWith("ormi:")) {
            return;
        }

        int idx = content.indexOf("://");

        // if we don't find the string '://' we will assume it is not our url
        if (idx < 0) {
            return;
        }

        content = content.substring(idx + 3);

        // find a directory separator. if we find one, we really only care about the data in front of it
        idx = content.indexOf("/");

        if (idx > 0) {
            content = content.substring(0, idx);
        }

        // now we should have something that looks like <host>:nnnn
        idx = content.indexOf(":");

        if (idx > 0) {
            // A non-numeric port makes parseInt throw, and that exception leaves the constructor.
            _port   = Integer.parseInt(content.substring(idx + 1));
            content = content.substring(0, idx);
        } else {
            // missing the colon so just set the port to the default value
            _port = 23791;
        }

        // if we got an un-known host, then just assume there is no wrapping address/port
        try {
            _address = InetAddress.getByName(content);
        } catch (UnknownHostException e) {
            // An unresolvable host resets the port, so both values count as unset.
            _port = -1;
        }

        return;
    }

    boolean isClientClusterProviderURL() {
        return _hasClusterProviderURL;
    }

    /**
     * Sets the cluster flag for a comma-separated list and leaves the explicitly given address and
     * port untouched.
     */
    private void verifyClusterProviderURL(String url) {
        StringTokenizer st = new StringTokenizer(url, ",");

        if (st.countTokens() > 1) {
            // we are dealing with a provider URL that contains a list of RMI servers
            _hasClusterProviderURL = true;

            return;
        }

        return;
    }

    /**
     * Cached Class objects for the interface filter in listLocalContext, filled on first use.
     */
    static java.lang.Class remoteClass;

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError so callers need no checked
     * handling.
     */
    static java.lang.Class classForName(String className) {
        try {
            return java.lang.Class.forName(className);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    static java.lang.Class clusterOnlyClass;

    static java.lang.Class sessionContainerClass;
}
