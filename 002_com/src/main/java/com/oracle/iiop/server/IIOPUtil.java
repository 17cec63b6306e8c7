/*
 * Sets up CORBA ORBs and related settings for remote EJB calls over IIOP. The getORB overloads
 * choose a client or server ORB class from the server-environment check, build a Properties set,
 * and call ORB.init. getSingletonORB caches the result in the static _orb, which setSingletonORB
 * can also fill once. setDebugFlags and setPIFlags write into a given Properties or, when it is
 * null, into system properties, so they must run before the ORB that reads them is created. Other
 * helpers derive tie class names and pack EJB object keys.
 */
package com.oracle.iiop.server;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.compilation.Compilation;

import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class IIOPUtil {

    /**
     * Read once when the class loads; changing the property later does not affect setDebugFlags.
     */
    public static boolean iiopRuntimeDebug  = 
       System.getProperty("iiop.runtime.debug","false").equalsIgnoreCase("true");

    public static final String NAMING_THROUGH_SSL = "ssl";

    private static org.omg.CORBA.ORB _orb = null;
    
    private static final String J2EE_INITIALIZER =
      "com.oracle.iiop.common.J2EEInitializer";

    private static final String PI_ORB_INITIALIZER_CLASS_PREFIX =
      "org.omg.PortableInterceptor.ORBInitializerClass.";    
    
    private static final String SOCKET_FACTORY_KEY =
      "com.sun.CORBA.connection.ORBSocketFactoryClass";

    private static final String SOCKET_FACTORY_VALUE =
      "com.sun.enterprise.iiop.IIOPSSLSocketFactory";

    private static final String SOCKET_LISTENER_PROPERTY = 
      "com.sun.CORBA.connection.ORBListenSocket";
    
    static String ORBClassKey = "org.omg.CORBA.ORBClass";

    static String ORBClassValue = "com.oracle.iiop.server.OC4JORB";
    static String ORBClassClientValue = 
	 "com.oracle.iiop.client.OC4JClientORB";

    static String ORBSingletonORBClassKey = 
	 "org.omg.CORBA.ORBSingletonClass";

    static String ORBSingletonORBClassValue = 
        "com.sun.corba.ee.impl.orb.ORBSingleton";

    
    public static final String KEYSTORE_LOC_PROP =  "oc4j.iiop.keyStoreLoc";
    public static final String KEYSTORE_PASS_PROP =  "oc4j.iiop.keyStorePass";
    public static final String TRUSTED_CLIENTS = "trusted-clients";

    /**
     * Byte positions in keys built by createEJBKey: an 8-byte type id, then a 4-byte instance key
     * length, then the key itself.
     */
    public static final int TYPEID_OFFSET = 0;
    public static final int INSTANCEKEYLEN_OFFSET = 8;
    public static final int INSTANCEKEY_OFFSET = 12;

    // Type IDs that tell EJBHome and EJBObject kinds apart in EJB keys
    public static final long STATELESS_HOME_ID = 100000L;
    public static final long STATEFULL_HOME_ID = 200000L;
    public static final long STATELESS_OBJECT_ID = 300000L;
    public static final long STATEFULL_OBJECT_ID = 400000L;

    public static final long ENTITY_HOME_ID = 500000L;
    public static final long ENTITY_OBJECT_ID = 600000L;

    public static final long UNKNOWN_HOME_ID = 700000L;

    /**
     * Puts "_" before and "_Tie" after the simple class name and keeps the package, so "a.b.Foo"
     * gives "a.b._Foo_Tie" and "Foo" with no package gives "_Foo_Tie".
     */
    public static String getTieClassName(Remote ro) {

        String classFullName = ro.getClass().getName();
	String className = classFullName;
	String tiePrefix = "";
	int lastDot = classFullName.lastIndexOf('.');

	if (lastDot != -1) {
	
	    className = classFullName.substring(lastDot + 1, 
						classFullName.length());
	    tiePrefix = classFullName.substring(0, lastDot + 1);
	}

	String tieClass = tiePrefix + "_" + className + "_Tie";
	return tieClass;
    }

    public static void setDebugFlags(Properties env) {

         // When iiop.runtime.debug was not "true" at class load, neither env nor the system
         // properties change.
         if (iiopRuntimeDebug) {
             String debugFlag = "poa,orb,naming,subcontract,transport,giop";
             if (env != null)
                 env.put("com.sun.CORBA.ORBDebug", debugFlag);
             else
                 System.setProperty("com.sun.CORBA.ORBDebug", debugFlag);
         }
     }     


    public static void setPIFlags(Properties env) {
        setPIFlags(env,false,0,-1);
    }

    public static void setPIFlags(Properties env,
				  boolean setPort, 
				  int port,
				  int port2) {

        if (env != null) {

            // The interceptor property name is the prefix plus the initializer class name; the
            // value is not read, so an empty string is enough.
            env.put(PI_ORB_INITIALIZER_CLASS_PREFIX + J2EE_INITIALIZER, "");

            env.put(SOCKET_FACTORY_KEY, SOCKET_FACTORY_VALUE);

            if (setPort) {

                int sslPort = port;

                // A negative port2 puts the mutual-authentication listener on the next port, so
                // port 3700 with port2 -1 gives "SSL:3700,SSL_MUTUALAUTH:3701".
                if (port2 < 0) {
                    sslPort = port+1;
                }
                else
		    sslPort = port2;

		System.out.println("SSL port: "+port);
		System.out.println("SSL port 2: "+sslPort);
                env.put(SOCKET_LISTENER_PROPERTY,
                              "SSL:"+port +
                              "," + "SSL_MUTUALAUTH:" + sslPort);

            }

        } else {
            System.setProperty(PI_ORB_INITIALIZER_CLASS_PREFIX + J2EE_INITIALIZER, "");

            System.setProperty(SOCKET_FACTORY_KEY, SOCKET_FACTORY_VALUE);

            // Without an env, only the plain SSL listener is set; port2 and mutual authentication
            // are not used here.
            if (setPort) {
                System.setProperty(SOCKET_LISTENER_PROPERTY,
                              "SSL:"+port);
            }
        }
    }            


    public static void checkDelegateProps() {
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("java.naming.rmi.security.server.protocol");
            }
        });
    }

    static void setSingletonORB(org.omg.CORBA.ORB orb) {
	// The first caller wins; later ORBs are not stored, and the cached one stays.
	if (_orb == null) 
	    _orb = orb;
	else
	    System.out.println("Singleton ORB instance already set ..");
    }

    public static org.omg.CORBA.ORB getSingletonORB() {
     	if (_orb == null)  {
  	    _orb = getORB(true);
        }
        return _orb;
    }

    public static org.omg.CORBA.ORB getSingletonORB(boolean client) {
     	// When isServer is false, each request for a client ORB creates a new one through
     	// getORB(true, client) and replaces the cached instance.
     	if ((_orb == null) || 
	    (!isServer() && client))  { 
  	    _orb = getORB(true,client);
        }
        return _orb;
    }

    public static org.omg.CORBA.ORB getORB(boolean create) {

	if (isServer())
	    return getORB(create,false);
	else
	    return getORB(create,true);
    }

    public static org.omg.CORBA.ORB getORB(boolean create, 
					   boolean client) {
	// getSingletonORB calls back into this method with create set to true, so the recursion ends
	// after one round.
	if (!create) 
	    return getSingletonORB(client);

     	Hashtable props = new Hashtable();
	if (client)
	    props.put(ORBClassKey,ORBClassClientValue);
	else
	    props.put(ORBClassKey,ORBClassValue);

	props.put(ORBSingletonORBClassKey,ORBSingletonORBClassValue);
     	// No host and port -1 are passed, so neither initial host nor initial port is set.
     	org.omg.CORBA.ORB orb = getORB(null, -1, props);
	return orb;
    }

    public static org.omg.CORBA.ORB getClientORB(boolean create) {
	return getORB(create,true);
    }

    public static org.omg.CORBA.ORB getORB(String host,
					   int port,
					   java.util.Hashtable env) {

	Properties ivPROPs;


	if (env != null) {
	    // A Properties env is cloned, so later puts leave the caller's table unchanged. From any
	    // other Hashtable only String values are kept, and each key is cast to String.
	    if (env instanceof Properties)
		ivPROPs = (Properties) env.clone();
	    else
		{
		    ivPROPs = new Properties();
		    for (Enumeration enum_props = env.keys(); enum_props.hasMoreElements();)
			{
			    String envPropName = (String) enum_props.nextElement();
			    Object envProp = env.get(envPropName);
			    if (envProp instanceof String)
				ivPROPs.put(envPropName, envProp);
			}
		}
	} else
	    ivPROPs = new Properties();

	if(host != null) {
	    ivPROPs.put("org.omg.CORBA.ORBInitialHost",host);
	}

	// A negative port leaves the initial port unset; 0 or above is stored as text.
	if (port >= 0) {
	    ivPROPs.put("org.omg.CORBA.ORBInitialPort", ""+port);
	}

	java.applet.Applet addr = null;

	if (env != null)
	    addr = (java.applet.Applet)
		env.get(javax.naming.Context.APPLET);
	
	org.omg.CORBA.ORB orb;
	// An applet stored under Context.APPLET in env is used to start the ORB; otherwise it starts
	// with an empty argument list. Every call creates a new ORB.
	if (addr != null)
	    orb = org.omg.CORBA.ORB.init(addr, ivPROPs);
	else {
	    String[] argv = new String[0];
	    
	    orb = org.omg.CORBA.ORB.init(argv, ivPROPs);
	}
    	return orb;
    }

    public static boolean isIIOPEnabled() {
        return Compilation.iiopGen;
    }
    
    /**
     * True only when IIOP generation is on and either the current thread state has no application
     * thread or INTEROP_HANDLES is "true" in any case.
     */
    public static boolean iiop() {

        if (Compilation.iiopGen) {

	    ThreadState ts = ThreadState.getCurrentState(); 

	    if (ts != null) {
		if (ts.applicationThread == null) {
		    // system application thread
		    return true;
		}
	    }

            // interop handles can be forced through a system property
            if (System.getProperty("INTEROP_HANDLES","false").
		equalsIgnoreCase("true"))
                return true;
        }
        return false;
    }

    public static byte[] createEJBKey(long typeId, byte[] instanceKey) {

	// A 5-byte instance key gives a 17-byte array: the type id in bytes 0 to 7, the length 5 in
	// bytes 8 to 11, and the key in bytes 12 to 16.
	byte[] ejbKey = new byte[INSTANCEKEY_OFFSET + instanceKey.length];

	// layout: type id (8 bytes), instance key length (4 bytes), instance key
	com.sun.corba.ee.internal.util.Utility.longToBytes(typeId, 
							   ejbKey, 
							   TYPEID_OFFSET);

	com.sun.corba.ee.internal.util.Utility.intToBytes(instanceKey.length, 
							  ejbKey, 
							  INSTANCEKEYLEN_OFFSET);

	System.arraycopy(instanceKey,0,ejbKey, 
			 INSTANCEKEY_OFFSET, 
			 instanceKey.length);
	return ejbKey;
    }

    public static boolean isServer() {
	return ApplicationServer.isServerEnvironment();
    }

    public static POAProtocolMgr getProtocolManager() {
	return POAProtocolMgr.getManager();
    }
}
