package com.oracle.iiop.common;

import com.dorbevel.server.ejb.EJBObjectKey;

import java.util.ArrayList;
import java.util.List;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.UserException;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * The initializer that IIOPUtil.setPIFlags names to the ORB: each call that the ORB dispatches to an EJB home or
 * object runs between that object's doMagic and undoMagic.
 */
public class J2EEInitializer extends LocalObject implements ORBInitializer
{
  public void pre_init(ORBInitInfo info)
  {
  }

  public void post_init(ORBInitInfo info)
  {
    try
    {
      info.add_server_request_interceptor(new MagicInterceptor(POAHelper.narrow(info.resolve_initial_references("RootPOA"))));
    }
    catch (UserException e)
    {
      // Makes ORB initialization fail when the root POA cannot be resolved.
      throw new org.omg.CORBA.INITIALIZE(e.toString());
    }
  }

  /**
   * Finds the target of each call in the root POA, where the EJB homes and objects are exported. Per thread it keeps
   * the targets of the calls being dispatched, the innermost last and null for a call to no EJB home or object.
   */
  static class MagicInterceptor extends LocalObject implements ServerRequestInterceptor
  {
    private final POA root;
    /**
     * Each thread has its own list because dispatch can nest calls on one thread.
     */
    private final ThreadLocal targets = new ThreadLocal()
    {
      protected Object initialValue()
      {
        return new ArrayList();
      }
    };

    MagicInterceptor(POA root)
    {
      this.root = root;
    }

    public String name()
    {
      return "J2EE";
    }

    public void destroy()
    {
    }

    /**
     * Pushes a placeholder for every call, so end always has an entry to pop, even when no target
     * is found.
     */
    public void receive_request_service_contexts(ServerRequestInfo info)
    {
      ((List)targets.get()).add(null);
    }

    public void receive_request(ServerRequestInfo info)
    {
      Servant servant;
      try
      {
        servant = root.id_to_servant(info.object_id());
      }
      catch (UserException e)
      {
        // no object of the root POA's
        return;
      }
      // Only Tie servants expose a target; any other servant counts as no EJB.
      Object target = servant instanceof Tie ? ((Tie)servant).getTarget() : null;
      if (target instanceof EJBObjectKey)
      {
        ((EJBObjectKey)target).doMagic();
        List list = (List)targets.get();
        // Replaces this call's placeholder, the last entry, so nested calls pop in order.
        list.set(list.size() - 1, target);
      }
    }

    public void send_reply(ServerRequestInfo info)
    {
      end();
    }

    public void send_exception(ServerRequestInfo info)
    {
      end();
    }

    public void send_other(ServerRequestInfo info)
    {
      end();
    }

    private void end()
    {
      List list = (List)targets.get();
      // Pops this call's entry and undoes only what receive_request did.
      EJBObjectKey target = (EJBObjectKey)list.remove(list.size() - 1);
      if (target != null)
        target.undoMagic();
    }
  }
}
