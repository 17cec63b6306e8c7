/*
 * Lazily builds one class loader over eight jar files bundled as resources beside
 * OracleClientFactory and keeps it in a static field, so every factory asking for it shares the
 * same loaded classes.
 */
package com.ixnovia.xedutil.oracle_vs_orion;

import java.net.URL;
import java.net.URLClassLoader;

class OracleCL {
    private static ClassLoader instance;
    
    static ClassLoader getClassLoader() {
        if (instance != null) {
            return instance;
        }
        
        // Relative names resolve under this package's resource path. The parent is the context
        // class loader of whichever thread calls first, and every later call reuses that loader.
        instance = new URLClassLoader(new URL[] {
            OracleClientFactory.class.getResource("oracle/dms.jar"),
            OracleClientFactory.class.getResource("oracle/oc4jclient.jar"),
            OracleClientFactory.class.getResource("oracle/jta.jar"),
            OracleClientFactory.class.getResource("oracle/jmxri.jar"),
            OracleClientFactory.class.getResource("oracle/jms.jar"),
            OracleClientFactory.class.getResource("oracle/servlet.jar"),
            OracleClientFactory.class.getResource("oracle/ejb.jar"),
            OracleClientFactory.class.getResource("oracle/ojdl.jar"),
        }, Thread.currentThread().getContextClassLoader());
        
        return instance;
    }
}
