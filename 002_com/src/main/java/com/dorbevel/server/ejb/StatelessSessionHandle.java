/*
 * Turns a serializable handle back into a stateless session's EJB object. The object passed in at
 * construction is transient, so a deserialized handle starts without it and getEJBObject looks up
 * the home at bindingPath. A StatelessSessionEJBHome gives its shared singleton, and any other
 * home object is asked for a new one through a public no-argument create method called by
 * reflection.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Handle of a stateless session: any instance of the home at the binding path will do.
 */
public class StatelessSessionHandle implements Handle, Serializable
{
  public String bindingPath;
  protected boolean local;
  /**
   * Not serialized, so it is null after deserialization; once getEJBObject fills it in, later
   * calls skip the lookup.
   */
  protected transient EJBObject object;

  public StatelessSessionHandle(String bindingPath, boolean local, EJBObject object)
  {
    this.bindingPath = bindingPath;
    this.local = local;
    this.object = object;
  }

  public boolean isLocal()
  {
    return local;
  }

  public EJBObject getEJBObject() throws RemoteException
  {
    if (object == null)
    {
      try
      {
        Object home = new InitialContext().lookup(bindingPath);
        if (home instanceof StatelessSessionEJBHome)
          object = (EJBObject)((StatelessSessionEJBHome)home).getSingletonInstance();
        else
          object = (EJBObject)home.getClass().getMethod("create", new Class[0]).invoke(home, new Object[0]);
      }
      catch (NamingException e)
      {
        throw new OrionRemoteException("Error looking up EJBHome at location '" + bindingPath + "'", e);
      }
      catch (Exception e)
      {
        // NamingException is caught first, so lookup failures keep their own message and only
        // failures from the create call land here.
        throw new OrionRemoteException("Error creating session at location '" + bindingPath + "'", e);
      }
    }
    return object;
  }
}
