package com.dorbevel.server.rmi;

/**
 * Builds the object descriptions sent for exported objects of some classes, and the client
 * handlers for the descriptions received.
 */
public interface RemoteInvocationHandlerFactory {
    boolean implies(Class clazz);

    boolean implies(ObjectInfo info);

    RemoteInvocationHandler getHandler(RMIConnection connection, ObjectInfo info);

    ObjectInfo getObjectInfo(Object proxiedObject, RMIInterfaceType interfaceType);
}
