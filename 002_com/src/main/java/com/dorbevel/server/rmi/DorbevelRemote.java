package com.dorbevel.server.rmi;

/**
 * Implemented by every client proxy of a remote object; gives access to its handler.
 */
public interface DorbevelRemote {
    /**
     * Its connection and id let RMIOutputStream send a proxy back to its own peer as a
     * CallbackReference.
     */
    RemoteInvocationHandler getInvocationHandler();
}
