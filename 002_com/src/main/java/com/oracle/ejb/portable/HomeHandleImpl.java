/*
 * Turns an EJB home into the ORB's string form of its CORBA stub, which serializes with the
 * handle; after deserialization the home is rebuilt from that string on first request.
 */
package com.oracle.ejb.portable;

import com.oracle.iiop.server.IIOPUtil;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.rmi.PortableRemoteObject;

/**
 * Portable home handle: the home's stringified CORBA reference.
 */
public class HomeHandleImpl implements javax.ejb.HomeHandle, Serializable
{
  private final String ior;
  /**
   * Transient, so null after deserialization until getEJBHome narrows the stored string back into
   * a home.
   */
  private transient EJBHome home;

  public HomeHandleImpl(EJBHome home) throws RemoteException
  {
    this.home = home;
    ior = IIOPUtil.getORB(false).object_to_string((org.omg.CORBA.Object)PortableRemoteObject.toStub(home));
  }

  public EJBHome getEJBHome() throws RemoteException
  {
    if (home == null)
      home = (EJBHome)PortableRemoteObject.narrow(IIOPUtil.getORB(false).string_to_object(ior), EJBHome.class);
    return home;
  }
}
