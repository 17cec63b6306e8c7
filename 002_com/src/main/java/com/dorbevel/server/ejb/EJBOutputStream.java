/*
 * Serializes objects with server-side references swapped for portable forms. replaceEJBObject maps
 * the bean context, bean objects, homes, naming contexts, the transaction manager, located data
 * sources, delayed bindings, container-managed collections and Replaceable objects to holders,
 * handles, plain collections or replacements. Anything unmatched is written unchanged. The
 * instance hook passes the sessionContext field to that static method, so the field must be set
 * before writeObject.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.naming.DelayedBinding;
import com.dorbevel.reflect.Proxy;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.ApplicationServerTransactionManager;
import com.dorbevel.server.rmi.Replaceable;
import com.dorbevel.server.rmi.SingletonHolder;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.OrionPooledDataSource;
import com.oracle.naming.J2EEContext;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class EJBOutputStream extends ObjectOutputStream {
  /**
   * A null value means no EJBObject is treated as the session's own wrapper. It is read on every
   * replaced object.
   */
  public StatefulSessionContext sessionContext;

  public EJBOutputStream(OutputStream os) throws IOException {
    super(os);
    // Without this call ObjectOutputStream never invokes replaceObject, and nothing below is
    // substituted.
    enableReplaceObject(true);
  }

  protected Object replaceObject(Object object) throws IOException {
    return replaceEJBObject(object, sessionContext);
  }

  /**
   * Tests run in the order written and the first matching type decides the result. A null
   * sessionContext is allowed.
   */
  public static Object replaceEJBObject(Object object, StatefulSessionContext sessionContext) throws IOException {
    if (object instanceof SessionContext) {
      return new SingletonHolder("sessionContext");
    }

    if (object instanceof EJBObject) {
      // The == check means only the very wrapper held by this context becomes "sessionEJBObject".
      // A different wrapper for the same bean is replaced through its handle instead.
      if (sessionContext != null && sessionContext.remoteWrapper == object)
        return new SingletonHolder("sessionEJBObject");

      Handle handle = ((EJBObject) object).getHandle();

      if (handle instanceof StatefulSessionHandle) {
        StatefulSessionHandle sessionHandle = (StatefulSessionHandle) handle;
        SessionBeanReferenceHolder holder = new SessionBeanReferenceHolder();
        holder.id = sessionHandle.id;
        holder.checksum = sessionHandle.checksum;
        holder.path = sessionHandle.homePath;

        // The remote environment is only captured for proxies. A NamingException is printed and
        // the holder is still returned, just without that environment.
        if (object instanceof Proxy) {
          try {
            StatefulSessionRemoteInvocationHandler sessionHandler = (StatefulSessionRemoteInvocationHandler) ((Proxy) object).getInvocationHandler();
            holder.remoteEnvironment = sessionHandler.context.getEnvironment();
          } catch (NamingException nmex) {
            nmex.printStackTrace();
          }
        }
        return holder;
      } else if (handle instanceof StatelessSessionHandle) {
        // For example, a local handle with bindingPath "app/Cart" yields "session:local:app/Cart",
        // and a non-local one yields "session:app/Cart".
        SingletonHolder holder = new SingletonHolder("session:" + (((StatelessSessionHandle) handle).isLocal() ? "local:" : "")
            + ((StatelessSessionHandle) handle).bindingPath);
        return holder;
      } else if (handle instanceof EntityHandle) {
        EntityHandle entityHandle = (EntityHandle) handle;
        EntityBeanReferenceHolder holder = new EntityBeanReferenceHolder();
        holder.homePath = entityHandle.homePath;
        holder.primaryKey = entityHandle.key;
        return holder;
      } else {
        // A handle of any other kind leaves the EJBObject to be serialized as it is.
        return object;
      }
    }

    if (object instanceof EJBHome) {
      return ((EJBHome) object).getHomeHandle();
    }

    if (object instanceof J2EEContext) {
      return LocalContextHolder.INSTANCE;
    }

    if (object instanceof InitialContext) {
      return InitialContextHolder.INSTANCE;
    }

    if (object instanceof ApplicationContext) {
      return InitialContextHolder.INSTANCE;
    }

    if (object instanceof ApplicationServerTransactionManager) {
      return new SingletonHolder("UserTransaction");
    }

    if (object instanceof DataSource) {
      // Only a pooled or driver-manager source with a non-null location is replaced, e.g. location
      // "jdbc/X" gives "contextObject:jdbc/X". Other data sources skip the later branches and are
      // returned unchanged at the end.
      if (object instanceof OrionPooledDataSource && ((OrionPooledDataSource) object).getLocation() != null)
        return new SingletonHolder("contextObject:" + ((OrionPooledDataSource) object).getLocation());
      else if (object instanceof DriverManagerDataSource && ((DriverManagerDataSource) object).getLocation() != null)
        return new SingletonHolder("contextObject:" + ((DriverManagerDataSource) object).getLocation());
    } else if (object instanceof DelayedBinding) {
      try {
        Object obj = ((DelayedBinding) object).getInstance();
        // The resolved instance is run through the same rules again. A NamingException becomes an
        // IOException that keeps only the message.
        return replaceEJBObject(obj, sessionContext);
      } catch (NamingException e) {
        throw new IOException("NamingException: " + e.getMessage());
      }
    } else if (object instanceof ContainerManagedObject) {
      // Container-managed collections are copied into plain java.util collections. A
      // ContainerManagedObject that matches none of these types is returned unchanged.
      if (object instanceof ORMap)
        return new HashMap((Map) object);

      if (object instanceof ORSet)
        return new HashSet((Set) object);

      if (object instanceof ORCollection || object instanceof ORList)
        return new ArrayList((Collection) object);
    } else if (object instanceof Replaceable) {
      return ((Replaceable) object).getReplacement();
    }

    return object;
  }
}
