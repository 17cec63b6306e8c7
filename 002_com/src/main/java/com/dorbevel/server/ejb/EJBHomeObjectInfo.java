/*
 * Adds to the externalized object info the path under which a deployed home is bound.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;

/** Contains information about a deployed ejb.
 */

public class EJBHomeObjectInfo
		extends ObjectInfo
{

	public String bindingPath;

	public static final long serialVersionUID = 2676799332747648088L;

	public EJBHomeObjectInfo()
	{
	}
	
	
	public void writeExternal(java.io.ObjectOutput out)
			throws java.io.IOException
	{
		super.writeExternal(out);
		// Written after the superclass fields; readExternal reads them back in this same order.
		out.writeUTF(this.bindingPath);
	}

	public void readExternal(java.io.ObjectInput in)
			throws java.io.IOException, ClassNotFoundException 
	{
		super.readExternal(in);
		this.bindingPath = in.readUTF();
	}



}
