/*
 * Gives access to a component's environment and assembly naming contexts, its Application and its
 * class loader.
 */
package com.dorbevel.server;

import javax.naming.Context;
import javax.naming.NamingException;

public interface ContextContainer
{
    Context getEnvironmentContext() throws NamingException;

    Application getApplication() throws NamingException;

    ClassLoader getClassLoader();

    Context getAssemblyContext() throws NamingException;
}
