/*
 * Like the client factory, but names the RMI initial context factory class, loaded through the
 * shared OrionCL loader.
 */
package com.ixnovia.xedutil.oracle_vs_orion;

import com.ixnovia.xedutil.DelegatingContextFactory;

public class OrionRMIFactory extends DelegatingContextFactory {
    public OrionRMIFactory() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        super("com.dorbevel.server.rmi.RMIInitialContextFactory", OrionCL.getClassLoader());
    }
}
