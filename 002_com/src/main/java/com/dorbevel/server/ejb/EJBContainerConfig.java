/*
 * Settings a container reads: naming contexts, persistence, base and library URLs, bean packages,
 * table flags, default data source and a task interval.
 */
package com.dorbevel.server.ejb;

import java.net.URL;
import java.util.Collection;

import javax.naming.Context;

public interface EJBContainerConfig 
{
	Context getContext();

	URL getPersistenceURL();

	Collection getEJBPackages();

	URL getURL();

	boolean getAutoCreateTables();

	boolean getAutoDeleteTables();

	/**
	 * Unlike the other accessors, building this context can fail with InstantiationException.
	 */
	Context getDeploymentContext()
	throws InstantiationException;

	URL[] getLibraryURLs();

	/**
	 * Should the container prepend the deployment name as a prefix?
	 */
	boolean prependDeploymentName();

	String getDefaultDataSource();
	
	boolean getTreatZeroAsNull();
	
	long getTaskManagerInterval();
}
