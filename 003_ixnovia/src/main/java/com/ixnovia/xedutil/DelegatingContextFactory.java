/*
 * Acts as a JNDI initial context factory that hands the real work to another factory. That factory
 * is chosen either once at construction or on each call from the environment key DELEGATE_FACTORY.
 * For each call that has an environment, it sets the thread's context class loader to the
 * constructor's loader, or keeps the current one. That loader is wrapped in CL when
 * CLIENT_MODULE_URL_PATTERN is present, and the original loader is restored afterwards. CL makes
 * lookups of META-INF resources prefer copies whose URL matches the pattern. With no delegate at
 * all it falls back to a plain InitialContext, guarded by a per-thread flag against entering
 * itself again.
 */
package com.ixnovia.xedutil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class DelegatingContextFactory implements InitialContextFactory {
    
    public static final String DELEGATE_FACTORY             = "com.ixnovia.delegateFactory";
    public static final String CLIENT_MODULE_URL_PATTERN    = "com.ixnovia.clientModuleUrlPattern";
    
    private final InitialContextFactory delegate;
    private final ClassLoader cl;

    public DelegatingContextFactory(String factoryClass, ClassLoader cl) throws ClassNotFoundException, 
            IllegalAccessException, 
            InstantiationException {
        
        // Loads and instantiates the delegate once through the given loader; failure to find,
        // access or construct it comes out of the constructor.
        delegate = (InitialContextFactory)cl.loadClass(factoryClass).newInstance();
        this.cl = cl;
        
    }
    
    public DelegatingContextFactory(String factoryClass) throws ClassNotFoundException, 
            IllegalAccessException, InstantiationException {
            
        this(factoryClass, Thread.currentThread().getContextClassLoader());
        
    }

    /**
     * Leaves both fields null, so each getInitialContext call picks its delegate from the
     * environment and starts from the caller's context class loader.
     */
    public DelegatingContextFactory() throws ClassNotFoundException, 
            IllegalAccessException, 
            InstantiationException {

        delegate = null;
        cl = null;
        
    }
    
    /**
     * Per-thread flag set while the fallback InitialContext is being built; a nested call on the
     * same thread that also finds no delegate sees it true and fails instead of looping.
     */
    private static final ThreadLocal<Boolean> recursion = new ThreadLocal<Boolean>(){
        protected Boolean initialValue() {
            return false;
        }
        
    };

    public Context getInitialContext(Hashtable environment) throws NamingException {

        ClassLoader orig = Thread.currentThread().getContextClassLoader();
        try{
  
            ClassLoader cloader = cl;
            if(cloader == null){
                cloader = orig;
            }
            
            // A null environment returns here, before the class loader is switched, so this
            // InitialContext is built under the caller's loader.
            if(environment == null) return new InitialContext();
  
            if(environment.containsKey(CLIENT_MODULE_URL_PATTERN)){
                // Wraps the loader so META-INF lookups prefer resources whose URL contains a match
                // of the pattern.
                cloader = new CL(cloader, (String)environment.get(CLIENT_MODULE_URL_PATTERN));
            }
            
            // Set before the delegate is loaded or called, so the delegate class and whatever it
            // loads through the context loader come from cloader.
            Thread.currentThread().setContextClassLoader(cloader);

            InitialContextFactory del = delegate;
            if(del == null) {
                String delFact = (String)environment.get(DELEGATE_FACTORY);
                if(delFact == null){
                    // Without a delegate, the plain InitialContext may resolve its factory back to
                    // this class; the flag turns that second entry into a NamingException.
                    // Clearing it before throwing leaves the thread ready for later calls.
                    if(recursion.get()){
                        recursion.set(false);
                        throw new NamingException("Recursive instantiation.");
                    }
                    recursion.set(true);
                    try{
                        return new InitialContext();
                    } finally {
                        recursion.set(false);
                    }
                }
                try {
                    // Load errors become unchecked RuntimeExceptions, since this method may only
                    // declare NamingException.
                    Class<?> delCls = cloader.loadClass(delFact);
                    del = (InitialContextFactory)delCls.newInstance();
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
            
            return del.getInitialContext(environment);
            
        } finally {
            // Restored on every path, including exceptions, so the switch does not outlast the
            // call.
            Thread.currentThread().setContextClassLoader(orig);
        }
        
        
    }
    
    private static class CL extends ClassLoader { 

        private Pattern urlPattern;
        
        protected CL(ClassLoader parent, String urlPattern) {
            super(parent);
            this.urlPattern = Pattern.compile(urlPattern);    
        }

        protected URL findResource(String name) {
            return super.findResource(name);
        }

        public InputStream getResourceAsStream(String name) {
            return super.getResourceAsStream(name);
        }

        public URL getResource(String name) {
            
            // Only names starting with META-INF are filtered. For them, the copies returned by
            // getResources are scanned in order and the first whose URL string contains a pattern
            // match wins, e.g. the pattern client\.jar picks the copy inside client.jar. If none
            // matches, the ordinary lookup decides.
            if(name.startsWith("META-INF")){
                try {
                    Enumeration<URL> urlEnum = getResources(name);
                    while(urlEnum.hasMoreElements()){
                        URL url = urlEnum.nextElement();
                        Matcher m = urlPattern.matcher(url.toString());
                        if(m.find()){
                            return url;
                        }
                    }
                    return super.getResource(name);
                } catch (IOException e) {
                    // An I/O error while listing resources is rethrown unchecked because
                    // getResource cannot declare it.
                    throw new RuntimeException(e);
                }
            } else {
                return super.getResource(name);
            }
        
        }
    }

}
