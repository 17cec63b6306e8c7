/*
 * Translates in both directions between server-side EJB homes and bean objects and the ObjectInfo
 * descriptors used by the RMI layer. getObjectInfo records a binding path plus the bean's
 * identity: a session id and checksum, or a primary key. getHandler rebuilds a matching invocation
 * handler on a given connection from such a descriptor. The two implies methods report which
 * classes and descriptors this factory covers.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ObjectInfo;
import com.dorbevel.server.rmi.RMIConnection;
import com.dorbevel.server.rmi.RMIInterfaceType;
import com.dorbevel.server.rmi.RemoteInvocationHandler;
import com.dorbevel.server.rmi.RemoteInvocationHandlerFactory;

import java.rmi.RemoteException;

public class EJBRemoteInvocationHandlerFactory
    implements RemoteInvocationHandlerFactory {
  /**
   * Both fields are filled by name on the first implies(Class) call. They are unsynchronized, so
   * concurrent first calls may each look the class up.
   */
  static Class abstractEJBHomeClass;
  static Class abstractEJBObjectClass;

  public boolean implies(Class clazz) {
    if (abstractEJBHomeClass == null)
      abstractEJBHomeClass = classForName(
          "com.dorbevel.server.ejb.AbstractEJBHome");
    if (abstractEJBObjectClass == null)
      abstractEJBObjectClass = classForName(
          "com.dorbevel.server.ejb.AbstractEJBObject");

    // Returns true for either abstract class itself or any subclass of them.
    return abstractEJBHomeClass.isAssignableFrom(clazz) ||
        abstractEJBObjectClass.isAssignableFrom(clazz);
  }

  public boolean implies(ObjectInfo info) {
    return info instanceof EJBHomeObjectInfo
        || info instanceof StatefulSessionObjectInfo
        || info instanceof EntityObjectInfo
        || info instanceof StatelessSessionObjectInfo;
  }

  public RemoteInvocationHandler getHandler(RMIConnection connection, ObjectInfo info) {
    // The first matching descriptor type wins. Any other ObjectInfo, including one produced by the
    // fallback in getObjectInfo, gets a plain RemoteInvocationHandler.
    if (info instanceof StatefulSessionObjectInfo) {
      StatefulSessionObjectInfo cinfo = (StatefulSessionObjectInfo) info;
      return new StatefulSessionRemoteInvocationHandler(connection,
          cinfo.bindingPath,
          cinfo.id,
          cinfo.checksum);
    } else if (info instanceof StatelessSessionObjectInfo) {
      StatelessSessionObjectInfo cinfo = (StatelessSessionObjectInfo) info;
      return new StatelessSessionRemoteInvocationHandler(connection,
          cinfo.bindingPath);
    } else if (info instanceof EntityObjectInfo) {
      EntityObjectInfo cinfo = (EntityObjectInfo) info;
      return new EntityRemoteInvocationHandler(connection,
          cinfo.bindingPath,
          cinfo.primaryKey);
    } else if (info instanceof EJBHomeObjectInfo) {
      EJBHomeObjectInfo cinfo = (EJBHomeObjectInfo) info;
      return new EJBHomeRemoteInvocationHandler(connection,
          cinfo.bindingPath);
    }
    return new RemoteInvocationHandler(connection);
  }

  public ObjectInfo getObjectInfo(Object proxiedObject, RMIInterfaceType interfaceType) {
    // Homes are tested before bean objects. Among bean objects only the stateful, stateless and
    // entity kinds get specific descriptors.
    if (proxiedObject instanceof AbstractEJBHome) {
      EJBHomeObjectInfo info = new EJBHomeObjectInfo();
      info.bindingPath = ((AbstractEJBHome) proxiedObject).bindingPath;
      return info;
    } else if (proxiedObject instanceof AbstractEJBObject) {
      if (proxiedObject instanceof StatefulSessionEJBObject) {
        StatefulSessionEJBObject cproxiedObject = (StatefulSessionEJBObject) proxiedObject;

        return new StatefulSessionObjectInfo(
            cproxiedObject.getMyHome().bindingPath,
            cproxiedObject.id,
            cproxiedObject.checksum);
      } else if (proxiedObject instanceof StatelessSessionEJBObject) {
        StatelessSessionEJBObject cproxiedObject = (StatelessSessionEJBObject) proxiedObject;

        return new StatelessSessionObjectInfo(
            cproxiedObject.home.bindingPath);
      } else if (proxiedObject instanceof EntityEJBObject) {
        EntityEJBObject cproxiedObject = (EntityEJBObject) proxiedObject;

        // If reading the primary key throws RemoteException, a plain ObjectInfo is returned.
        // getHandler then yields only the generic handler for it.
        try {
          return new EntityObjectInfo(
              cproxiedObject.getMyHome().bindingPath,
              cproxiedObject.getPrimaryKey_X());
        } catch (RemoteException e) {
          // falls through to a plain ObjectInfo
        }
      }
    }


    return new ObjectInfo();
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // Turning the checked exception into an Error lets implies(Class) avoid declaring it. The
      // message is kept but the cause is dropped.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
