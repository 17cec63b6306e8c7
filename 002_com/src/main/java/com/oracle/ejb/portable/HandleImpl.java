/*
 * An EJB handle that stores the object's reference as a stringified IOR, so the handle can be
 * serialized and restored.
 */
package com.oracle.ejb.portable;

import com.oracle.iiop.server.IIOPUtil;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.rmi.PortableRemoteObject;

/**
 * Portable EJB object handle: the object's stringified CORBA reference.
 */
public class HandleImpl implements javax.ejb.Handle, Serializable
{
  private final String ior;
  private transient EJBObject object;

  public HandleImpl(EJBObject object)
  {
    this.object = object;
    try
    {
      // Converting to a stub fails for an object that is not exported over IIOP, and that failure
      // becomes an IllegalStateException.
      ior = IIOPUtil.getORB(false).object_to_string((org.omg.CORBA.Object)PortableRemoteObject.toStub(object));
    }
    catch (java.rmi.NoSuchObjectException e)
    {
      throw new IllegalStateException("EJB object is not exported over IIOP: " + e.getMessage());
    }
  }

  public EJBObject getEJBObject() throws RemoteException
  {
    // The object is transient, so after deserialization it is null. It is then rebuilt from the
    // IOR once and cached.
    if (object == null)
      object = (EJBObject)PortableRemoteObject.narrow(IIOPUtil.getORB(false).string_to_object(ior), EJBObject.class);
    return object;
  }
}
