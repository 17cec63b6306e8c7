/*
 * Context of a stateful session bean that keeps a lazily created table of named attributes.
 * setAttribute stores a value and, when the remote home's container has a cluster service, also
 * sends the update to the cluster; setAttributeSilently only stores. The business-interface and
 * web service calls always throw IllegalStateException.
 */
package com.dorbevel.server.ejb;

import java.util.Hashtable;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class StatefulSessionContext extends AbstractEJBContext implements SessionContext 
{
	public SessionBean object;
	public Hashtable attributes = null;

  public void setAttribute(String name, Object value)
  {
     if(attributes == null)
       attributes = new Hashtable();
     // Hashtable rejects a null name or value with NullPointerException.
     attributes.put(name, value);
     // Local-only contexts, and homes that are not RemoteStatefulSessionEJBHome (the swallowed
     // ClassCastException), skip the cluster update; the value is already stored either way.
     if(remoteHome == null)
     {
       return;
     }
     try
     {
      RemoteStatefulSessionEJBHome rsfsH = (RemoteStatefulSessionEJBHome)remoteHome;
      if(rsfsH.container.clusterService == null)
        return;
      rsfsH.container.clusterService.sendSessionValueUpdate(this, name, value);
     }
     catch(ClassCastException cce)
     {
     }
  }

  public void setAttributeSilently(String name, Object value)
  {
     if(attributes == null)
       attributes = new Hashtable();
     attributes.put(name, value);
  }

  public Object getAttribute(String name)
  {
     return attributes == null ? null : attributes.get(name);
  }

  /**
   * The beans here are called through home and component interfaces only, never through a
   * business interface or as a web service endpoint.
   */
  public Object getBusinessObject(Class type)
  {
     throw new IllegalStateException("Bean has no business interface");
  }

  public Class getInvokedBusinessInterface()
  {
     throw new IllegalStateException("Bean was not invoked through a business interface");
  }

  public javax.xml.rpc.handler.MessageContext getMessageContext()
  {
     throw new IllegalStateException("Bean was not invoked as a web service endpoint");
  }


}
