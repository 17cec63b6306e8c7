package com.oracle.iiop.server;

import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.EntityEJBObject;

import java.nio.ByteBuffer;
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
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.UserException;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * Exports homes and EJB objects over IIOP under their EJB keys and sets, per thread, the context class
 * loader of the object an IIOP call is being dispatched to. The first home starts the server's ORB; each home is bound
 * in the ORB's naming as &lt;application&gt;/&lt;binding path&gt;, both read from its EJB key.
 */
public class POAProtocolMgr
{
  /**
   * A single manager serves all homes and objects; each getManager overload returns it.
   */
  private static final POAProtocolMgr manager = new POAProtocolMgr();

  /**
   * Keyed by the hex text of the EJB key, because byte arrays compare by identity and so could
   * never be found again as map keys.
   */
  private final Map active = new HashMap();
  /**
   * Per thread, a stack of the context class loaders saved by doMagic, so nested calls restore
   * them in reverse order.
   */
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

  /**
   * Two lowercase hex digits per byte, masked so negative bytes work: { 0x0A, (byte)0xF3 } gives
   * "0af3".
   */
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
  public void activateObject(Remote object, byte[] ejbKey) throws Exception
  {
    // The ORB must exist before the export below, whose tie is joined to it.
    if (object instanceof AbstractEJBHome)
      start((XMLApplicationServerConfig)((AbstractEJBHome)object).getApplication().getServer().getConfig());
    PortableRemoteObject.exportObject(object);
    Util.getTie(object).orb(orb);
    // the ORB finds the object's remote interfaces, and so makes (and keeps) its stub, through
    // the context class loader: the application's
    Thread thread = Thread.currentThread();
    ClassLoader loader = thread.getContextClassLoader();
    thread.setContextClassLoader(object.getClass().getClassLoader());
    Remote stub;
    try
    {
      stub = PortableRemoteObject.toStub(object);
    }
    finally
    {
      thread.setContextClassLoader(loader);
    }
    // Without a key the object is exported and has a stub, but it is not remembered and not bound.
    if (ejbKey == null)
      return;
    synchronized (active)
    {
      active.put(key(ejbKey), object);
    }
    // Only homes go into the naming; EJB objects are reached through their homes.
    if (object instanceof AbstractEJBHome)
      bind(ejbKey, (org.omg.CORBA.Object)stub);
  }

  private org.omg.CORBA.ORB orb;
  private NamingContextExt naming;

  /**
   * Makes the server's ORB, listening where the server's sep-config says, once.
   */
  private synchronized void start(XMLApplicationServerConfig config) throws Exception
  {
    if (orb != null)
      return;
    // Set before the ORB is made, because OC4JORB.set_parameters reads it through getServerConfig.
    IIOPServerConfig.setServerConfig(IIOPServerConfig.read(config));
    org.omg.CORBA.ORB made = IIOPUtil.getSingletonORB();
    naming = NamingContextExtHelper.narrow(made.resolve_initial_references("NameService"));
    orb = made;
  }

  /**
   * Binds a home's stub under its application and binding path, making the contexts on the way.
   */
  private void bind(byte[] ejbKey, org.omg.CORBA.Object stub) throws Exception
  {
    // After INSTANCEKEY_OFFSET the key holds a big-endian int length and the application's bytes,
    // then a length and the binding path's bytes.
    ByteBuffer key = ByteBuffer.wrap(ejbKey, IIOPUtil.INSTANCEKEY_OFFSET, ejbKey.length - IIOPUtil.INSTANCEKEY_OFFSET);
    byte[] application = new byte[key.getInt()];
    key.get(application);
    byte[] path = new byte[key.getInt()];
    key.get(path);
    // For application "app" and path "ejb/Foo" the name is app/ejb/Foo: contexts app and app/ejb
    // are resolved or made, and Foo is bound in the last one. The bytes are decoded with the
    // platform charset.
    NameComponent[] name = naming.to_name(new String(application) + "/" + new String(path));
    NamingContext context = naming;
    for (int i = 0; i < name.length - 1; i++)
    {
      NameComponent[] step = { name[i] };
      try
      {
        context = NamingContextHelper.narrow(context.resolve(step));
      }
      catch (NotFound e)
      {
        context = context.bind_new_context(step);
      }
    }
    // rebind, so activating a home again replaces its earlier stub.
    context.rebind(new NameComponent[] { name[name.length - 1] }, stub);
  }

  /**
   * Forgets the object and withdraws it from the ORB; an object the ORB no longer knows is
   * simply forgotten.
   */
  public void deactivateObject(EJBObject object, byte[] ejbKey)
  {
    // Forgotten before unexport, so the map never holds an object the ORB has withdrawn; a null
    // key only unexports.
    synchronized (active)
    {
      if (ejbKey != null)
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
   * Marks object as the target of the IIOP call running on this thread: until undoMagic, the call runs with the
   * object's class loader, its application's, as the thread's context class loader, through which the ORB makes
   * the stubs of the remote objects that the call is handed.
   */
  public void doMagic(Remote object, byte[] ejbKey)
  {
    List stack = (List)current.get();
    if (stack == null)
      current.set(stack = new ArrayList());
    Thread thread = Thread.currentThread();
    stack.add(thread.getContextClassLoader());
    thread.setContextClassLoader(object.getClass().getClassLoader());
  }

  public void undoMagic(Remote object, byte[] ejbKey)
  {
    List stack = (List)current.get();
    if (stack != null && !stack.isEmpty())
      Thread.currentThread().setContextClassLoader((ClassLoader)stack.remove(stack.size() - 1));
  }

  public Object getStub(Remote object, ClassLoader loader) throws NoSuchObjectException
  {
    return PortableRemoteObject.toStub(object);
  }

  /**
   * Whether other stands for object. Each found entity object is exported on its own, so an entity
   * object is identical to an object of this ORB with the same home and a key equal by that home's
   * comparison.
   */
  public boolean isIdentical(Object object, Stub other, ClassLoader loader) throws RemoteException
  {
    try
    {
      if (other == null)
        return false;
      if (!(object instanceof EntityEJBObject))
        return other.equals(PortableRemoteObject.toStub((Remote)object));
      // reference_to_servant throws a UserException when other is not served by this ORB's root
      // POA, which is caught below.
      Servant servant = POAHelper.narrow(orb.resolve_initial_references("RootPOA")).reference_to_servant(other);
      Remote target = servant instanceof Tie ? ((Tie)servant).getTarget() : null;
      EntityEJBHome home = (EntityEJBHome)((EntityEJBObject)object).getMyHome();
      // Homes are compared by identity, keys by the home's equalKeys, not by equals.
      return target instanceof EntityEJBObject && ((EntityEJBObject)target).getMyHome() == home
        && home.equalKeys(((EJBObject)target).getPrimaryKey(), ((EJBObject)object).getPrimaryKey());
    }
    catch (NoSuchObjectException e)
    {
      return false;
    }
    catch (UserException e)
    {
      // other is no object of this ORB's
      return false;
    }
  }
}
