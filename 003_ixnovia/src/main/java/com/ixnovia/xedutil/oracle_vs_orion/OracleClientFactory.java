/*
 * Context factory whose delegate, the application client initial context factory class, is loaded
 * through the shared OracleCL class loader.
 */
package com.ixnovia.xedutil.oracle_vs_orion;

import com.ixnovia.xedutil.DelegatingContextFactory;

public class OracleClientFactory extends DelegatingContextFactory {
    public OracleClientFactory() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        super("com.dorbevel.server.ApplicationClientInitialContextFactory", OracleCL.getClassLoader());
    }
}
