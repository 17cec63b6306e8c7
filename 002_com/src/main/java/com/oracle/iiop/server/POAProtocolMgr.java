package com.oracle.iiop.server;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.AbstractEJBObject;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBObject;
import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Stub;

/**
 * Exports homes and EJB objects over IIOP under their EJB keys and tracks, per thread, the object
 * an IIOP call is being dispatched to.
 */
public class POAProtocolMgr
{
  private static final POAProtocolMgr manager = new POAProtocolMgr();

  private final Map active = new HashMap();
  private final ThreadLocal current = new ThreadLocal();

  public static POAProtocolMgr getManager()
  {
    return manager;
  }

  public static POAProtocolMgr getManager(AbstractEJBHome home)
  {
    return manager;
  }

  public static POAProtocolMgr getManager(AbstractEJBObject object)
  {
    return manager;
  }

  private static String key(byte[] key)
  {
    StringBuffer text = new StringBuffer(key.length * 2);
    for (int i = 0; i < key.length; i++)
      text.append(Character.forDigit((key[i] >> 4) & 15, 16)).append(Character.forDigit(key[i] & 15, 16));
    return text.toString();
  }

  /**
   * Exports object to the ORB and remembers it under its key.
   */
  public void activateObject(Remote object, byte[] ejbKey) throws RemoteException
  {
    PortableRemoteObject.exportObject(object);
    synchronized (active)
    {
      active.put(key(ejbKey), object);
    }
  }

  /**
   * Forgets the object and withdraws it from the ORB; an object the ORB no longer knows is
   * simply forgotten.
   */
  public void deactivateObject(EJBObject object, byte[] ejbKey)
  {
    synchronized (active)
    {
      active.remove(key(ejbKey));
    }
    try
    {
      PortableRemoteObject.unexportObject(object);
    }
    catch (NoSuchObjectException e)
    {
    }
  }

  /**
   * Marks object as the target of the IIOP call running on this thread.
   */
  public void doMagic(Remote object, byte[] ejbKey)
  {
    List stack = (List)current.get();
    if (stack == null)
      current.set(stack = new ArrayList());
    stack.add(object);
  }

  public void undoMagic(Remote object, byte[] ejbKey)
  {
    List stack = (List)current.get();
    if (stack != null && !stack.isEmpty())
      stack.remove(stack.size() - 1);
  }

  public Object getStub(Remote object, ClassLoader loader) throws NoSuchObjectException
  {
    return PortableRemoteObject.toStub(object);
  }

  public boolean isIdentical(Object object, Stub other, ClassLoader loader)
  {
    try
    {
      return other != null && other.equals(PortableRemoteObject.toStub((Remote)object));
    }
    catch (NoSuchObjectException e)
    {
      return false;
    }
  }
}
