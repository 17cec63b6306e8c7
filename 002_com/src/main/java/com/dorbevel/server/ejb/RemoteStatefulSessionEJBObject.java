/*
 * Remote view of a stateful session bean. It removes the session, returns its home, compares
 * identity with local objects or CORBA stubs, and hands out handles carrying the session id, a
 * nonzero checksum and the home's binding path. When IIOP generation is on, each instance also
 * gets a key built from the home's application name and binding path plus its id and checksum.
 * Primary keys are refused.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.oracle.iiop.server.IIOPUtil;
import com.oracle.iiop.server.POAProtocolMgr;
import com.sun.corba.ee.internal.util.Utility;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

public abstract class RemoteStatefulSessionEJBObject extends StatefulSessionEJBObject implements EJBObject
{

	public RemoteStatefulSessionEJBObject(StatefulSessionContext context, User user)
	{
		super(context, user, true);
		if(Compilation.iiopGen)
		{
			// Loops until the random value is nonzero, so zero is never used as a checksum;
			// getHandle applies the same rule.
			while( checksum==0 )
				checksum = EJBUtils.getRandomLong();

			if(Compilation.iiopGen)
			{
				ejbKey = IIOPUtil.createEJBKey(400000, createInstanceKey());
			}
		}
	}
	
	public RemoteStatefulSessionEJBObject(StatefulSessionContext context, long id, long checksum, User user)
	{
		// Rebuilds an object with a known id and checksum, so no new checksum is drawn; only the
		// IIOP key is created.
		super(context, id, checksum, user, true);
		if(Compilation.iiopGen)
		{
			ejbKey = IIOPUtil.createEJBKey(400000, createInstanceKey());
		}
	}

	
/*-------------------------------------------------- EJBObject
*/

	
	public void remove()
		throws	javax.ejb.RemoveException,
				java.rmi.RemoteException
	{
		super.remove_X();
	}


	public javax.ejb.EJBHome getEJBHome()
		throws java.rmi.RemoteException
	{
		return (EJBHome)getMyHome();
	}

	
	public boolean isIdentical_Y(AbstractEJBObject other)
	{
		try
		{
			// Any failure, including a cast of a non-EJBObject, is reported as not identical.
			return isIdentical((EJBObject)other);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	public boolean isIdentical(EJBObject other) throws java.rmi.RemoteException
	{
		try
		{
			// A ClassCastException marks an object that is not a session object of this server: a
			// CORBA stub is compared through the protocol manager, anything else is not identical.
			return isIdentical_X((StatefulSessionEJBObject)other);
		}
		catch (ClassCastException cce)
		{
			if(other instanceof javax.rmi.CORBA.Stub)
			{
				return POAProtocolMgr
					.getManager()
					.isIdentical(
					this, 
					(javax.rmi.CORBA.Stub)other, 
					this.getClass().getClassLoader());
			}
			else
			{
				return false;
			}
		}
	}

	
	public synchronized javax.ejb.Handle getHandle()
		throws java.rmi.RemoteException

	{
		if(IIOPUtil.iiop())
		{
			return getIIOPHandle();
		}
		else
		{


			// Requesting a handle updates lastAccessedTime.
			lastAccessedTime = getCurrentTime();

			StatefulSessionHandle handle = new StatefulSessionHandle(this);

			handle.id = id;

			while(checksum==0)
				checksum = EJBUtils.getRandomLong();

			handle.checksum = checksum;
			handle.homePath = ((RemoteStatefulSessionEJBHome)getMyHome()).getBindingPath();

			return handle;
		}
	}


	public Object getPrimaryKey()
		throws java.rmi.RemoteException
	{
		throw new OrionRemoteException("Session beans do not have primary keys");
	}

	//////////////////// CORBA update (session bean)

	byte[] intanceKey;
	byte[] instanceKey;

	/**
	 * Needs context.remoteHome to be a RemoteStatefulSessionEJBHome. Layout: 4-byte app length,
	 * app bytes, 4-byte path length, path bytes, 8-byte id, 8-byte checksum. Example: an app name
	 * and path of 4 bytes each give a 32-byte key with the path at offset 12, id at 16 and
	 * checksum at 24.
	 */
	private byte[] createInstanceKey()
	{
		byte[] app = ((RemoteStatefulSessionEJBHome)context.remoteHome).appName.getBytes();
		int j = app.length;

		byte[] path = ((RemoteStatefulSessionEJBHome)context.remoteHome).bindingPath.getBytes();
		instanceKey = new byte[4 + app.length + 4 + path.length + 8 + 8];

		int i = path.length;

		Utility.intToBytes(app.length, instanceKey, 0);

		System.arraycopy(app, 0, instanceKey, 4, j);

		Utility.intToBytes(path.length, instanceKey, 4 + j );
		System.arraycopy(path, 0, instanceKey, 4 + j + 4, i);

		Utility.longToBytes(this.id, instanceKey, 4 + j + i + 4);
		Utility.longToBytes(this.checksum, instanceKey, 4 + j + i + 12);

		return instanceKey;
	}

}
