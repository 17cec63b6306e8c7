/*
 * Handles remote calls on an EJB home; when a fresh reference is needed, it looks the home up
 * again by domain and binding path.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.server.rmi.RMIContext;

public class EJBHomeRemoteInvocationHandler
		extends com.dorbevel.server.rmi.RecoverableRemoteInvocationHandler
{

	public EJBHomeRemoteInvocationHandler(RMIConnection c, String bindingPath)
	{
		super(c);
		// Captured once here, so later lookups keep using this domain.
		this.context = c.currentRemoteDomain;
		this.bindingPath = bindingPath;
	}

	protected DorbevelRemote getFreshObject()
			throws Throwable
	{
		return (DorbevelRemote) connection.getServer().lookup(context, bindingPath);
	}

	public RMIContext context;
	public String bindingPath;

}
