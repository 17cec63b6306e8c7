/*
 * Lazily builds and caches one class loader over three jars bundled beside OrionClientFactory,
 * parented by the first caller thread's context class loader.
 */
package com.ixnovia.xedutil.oracle_vs_orion;

import java.net.URL;
import java.net.URLClassLoader;

class OrionCL {
    private static ClassLoader instance;
    
    static ClassLoader getClassLoader() {
        if (instance != null) {
            return instance;
        }
        
        instance = new URLClassLoader(new URL[] {
            OrionClientFactory.class.getResource("orion/orionclient.jar"),
            OrionClientFactory.class.getResource("orion/xercesImpl.jar"),
            OrionClientFactory.class.getResource("orion/xml-apis.jar"),
        }, Thread.currentThread().getContextClassLoader());
        
        return instance;
    }
}
