package com.dorbevel.server;

import com.dorbevel.server.rmi.RMIInitialContextFactory;

/**
 * Initial context factory written into the jndi.properties of deployed application clients: the
 * client reaches the namespace of its application on the server over RMI (provider URL
 * ormi://host:port/application).
 */
public class ApplicationClientInitialContextFactory extends RMIInitialContextFactory
{
}
