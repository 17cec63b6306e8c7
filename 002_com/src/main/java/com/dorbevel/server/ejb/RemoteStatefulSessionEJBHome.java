/*
 * Home for remote stateful session beans. Removal by handle resolves the handle to its EJB object
 * and removes that, while removal by primary key is always refused because session beans have
 * none. Metadata is built from metaData: a portable form carrying the home stub when IIOP is
 * active, else the server's own form.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;
import com.oracle.ejb.portable.EJBMetaDataImpl;
import com.oracle.iiop.server.IIOPUtil;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

public abstract class RemoteStatefulSessionEJBHome extends StatefulSessionEJBHome implements EJBHome
{

/*-------------------------------------------------- EJBHome
*/
	public void remove(Handle handle) throws java.rmi.RemoteException, RemoveException
	{
		EJBObject object = null;
		try
		{
			object = handle.getEJBObject();
		}
		catch (java.rmi.RemoteException e)
		{
			// A lookup failure and a null object give the same not-found error; the original
			// exception is not attached.
			throw new OrionRemoteException("EJBObject not found");
		}
		
		if(object == null)
		{
			throw new OrionRemoteException("EJBObject not found");
		}
		
		object.remove();
	}

	public void remove(Object pk)
	throws	javax.ejb.RemoveException,
			java.rmi.RemoteException
	{
		throw new RemoveException("cannot invoke home.remove(Object) on session beans");
	}
	
	public EJBMetaData getEJBMetaData() throws RemoteException
	{
		if(IIOPUtil.iiop())
		{
			return new EJBMetaDataImpl(getProtocolMgr().getStub(this, this.getClass().getClassLoader()),
				metaData.getHomeInterfaceClass(), metaData.getRemoteInterfaceClass(), null, true, false);
		}
		else
		{
			return new DorbevelEJBMetaData(metaData, 0, 0);
		}
	}
}
