/*
 * Serializable handle that keeps an entity's home path and key and turns them back into an
 * EJBObject on demand. getEJBObject returns the object given at construction or found by an
 * earlier call. When none is held, as after deserialization since the field is transient, it looks
 * the home up in a new InitialContext. It then invokes that home's findByPrimaryKey reflectively
 * through the static helper.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Handle of an entity: the home path and primary key. The entity is found again through the
 * home's findByPrimaryKey.
 */
public class EntityHandle implements Handle, Serializable
{
  public String homePath;
  public Object key;
  protected transient EJBObject object;

  public EntityHandle(String homePath, Object key, EJBObject object)
  {
    this.homePath = homePath;
    this.key = key;
    this.object = object;
  }

  public EJBObject getEJBObject() throws RemoteException
  {
    if (object == null)
    {
      try
      {
        object = (EJBObject)getEJBObject(homePath, key, new InitialContext());
      }
      catch (NamingException e)
      {
        throw new OrionRemoteException("Error looking up EJBHome at location '" + homePath + "'", e);
      }
    }
    return object;
  }

  /**
   * Looks the home up at path in context and calls its findByPrimaryKey with key.
   */
  public static Object getEJBObject(String path, Object key, Context context) throws NamingException, RemoteException
  {
    Object home = context.lookup(path);
    // The home's type is not known statically, so its public methods are searched by name and
    // arity, and the first one-argument findByPrimaryKey in getMethods order is invoked.
    java.lang.reflect.Method[] methods = home.getClass().getMethods();
    for (int i = 0; i < methods.length; i++)
    {
      if (methods[i].getName().equals("findByPrimaryKey") && methods[i].getParameterTypes().length == 1)
      {
        try
        {
          return methods[i].invoke(home, new Object[] {key});
        }
        catch (InvocationTargetException e)
        {
          // The finder's own RemoteException reaches the caller unchanged; any other exception
          // from it is wrapped, with the key and path in the message.
          if (e.getTargetException() instanceof RemoteException)
            throw (RemoteException)e.getTargetException();
          throw new OrionRemoteException("Error finding entity " + key + " at '" + path + "'", e.getTargetException());
        }
        catch (IllegalAccessException e)
        {
          throw new OrionRemoteException("Error finding entity " + key + " at '" + path + "'", e);
        }
      }
    }
    throw new OrionRemoteException("No findByPrimaryKey method on the EJBHome at '" + path + "'");
  }
}
