/*
 * Context factory whose delegate, the application client initial context factory class, is loaded
 * through the shared OrionCL class loader.
 */
package com.ixnovia.xedutil.oracle_vs_orion;

import com.ixnovia.xedutil.DelegatingContextFactory;

public class OrionClientFactory extends DelegatingContextFactory {
    public OrionClientFactory() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        super("com.dorbevel.server.ApplicationClientInitialContextFactory", OrionCL.getClassLoader());
    }
}
