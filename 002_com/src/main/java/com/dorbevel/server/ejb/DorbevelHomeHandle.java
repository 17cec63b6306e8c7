/*
 * Serializable handle that gets an EJB home back from its JNDI binding path. The home reference is
 * transient, so a deserialized handle starts without it; getEJBHome then looks it up once and
 * caches it. A missing binding and other naming errors both surface as RemoteException, the latter
 * carrying the cause.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class DorbevelHomeHandle implements javax.ejb.HomeHandle, Serializable
{

	static public final long serialVersionUID = -5648815566100604680L;

	String path;
	protected transient EJBHome home;
    /*-------------------------------------------------- HomeHandle
    */
	public DorbevelHomeHandle(String bindingPath, EJBHome home)
	{
		this.path = bindingPath;
		this.home = home;
	}
	
	public EJBHome getEJBHome() throws java.rmi.RemoteException
	{
		if(home == null)
		{
			try
			{
				InitialContext context = new InitialContext();
                home = (EJBHome) context.lookup(path);
				
			} catch ( NameNotFoundException e )
			{
				throw new OrionRemoteException("The EJBHome could not be found at location '"+path+"'");
			} catch ( NamingException e )
			{
				RemoteException re = new OrionRemoteException("Error looking up"
					+ "EJBHome at location '"+path+"'", e);
				throw re;
			}
		}
		return home;
	}
}
