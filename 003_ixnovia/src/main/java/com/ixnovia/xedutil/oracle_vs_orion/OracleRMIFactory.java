/*
 * Like the client factory, but names the RMI initial context factory class, loaded through the
 * shared OracleCL loader.
 */
package com.ixnovia.xedutil.oracle_vs_orion;

import com.ixnovia.xedutil.DelegatingContextFactory;

public class OracleRMIFactory extends DelegatingContextFactory {
    public OracleRMIFactory() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        super("com.dorbevel.server.rmi.RMIInitialContextFactory", OracleCL.getClassLoader());
    }
}
