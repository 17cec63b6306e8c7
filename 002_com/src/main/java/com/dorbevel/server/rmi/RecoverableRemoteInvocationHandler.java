/*
 * Makes a proxy handler survive the loss of its connection. A connection failure on a call is
 * passed to handleRecovery, which asks the subclass for a fresh object through getFreshObject.
 * That object is kept in recovered, and later business calls go straight to it. Each call gets at
 * most one retry. Every failure that cannot be recovered ends in handlePostInitialRecovery, which
 * by default rethrows.
 */
package com.dorbevel.server.rmi;

import java.lang.reflect.Method;

/**
 * A handler that, when its connection fails, fetches a fresh object (for example by looking it up
 * again, possibly on another server) and forwards the call and all later calls to it.
 */
public abstract class RecoverableRemoteInvocationHandler extends RemoteInvocationHandler {
    /**
     * Null until the first successful recovery; after that it replaces the original remote object
     * for business methods.
     */
    protected DorbevelRemote recovered;

    public RecoverableRemoteInvocationHandler(RMIConnection connection) {
        super(connection);
    }

    protected abstract DorbevelRemote getFreshObject() throws Throwable;

    public Object invoke(Object object, Method method, Object[] args) throws Throwable {
        // Object methods and getInvocationHandler stay with this handler, so equals, hashCode and
        // the handler identity still refer to the original binding.
        if (recovered != null && method.getDeclaringClass() != Object.class && method.getDeclaringClass() != DorbevelRemote.class) {
            try {
                return recovered.getInvocationHandler().invoke(recovered, method, args);
            } catch (RMIConnectionException e) {
                return handleRecovery(e, object, method, args);
            }
        }
        try {
            return super.invoke(object, method, args);
        } catch (RMIConnectionException e) {
            return handleRecovery(e, object, method, args);
        }
    }

    protected Object handleRecovery(RMIConnectionException e, Object object, Method method, Object[] args) throws Throwable {
        DorbevelRemote fresh;
        try {
            // A failing lookup counts the same as one that finds nothing: both go to
            // handlePostInitialRecovery with the original connection error.
            fresh = getFreshObject();
        } catch (Throwable t) {
            fresh = null;
        }
        if (fresh == null) {
            return handlePostInitialRecovery(e, object, method, args);
        }
        recovered = fresh;
        try {
            // The call is retried once on the fresh object; a second connection failure is not
            // retried but handed on with its own exception.
            return fresh.getInvocationHandler().invoke(fresh, method, args);
        } catch (RMIConnectionException e2) {
            return handlePostInitialRecovery(e2, object, method, args);
        }
    }

    /**
     * Subclasses may override this to try other means, or to return a value instead of throwing.
     */
    protected Object handlePostInitialRecovery(RMIConnectionException e, Object object, Method method, Object[] args) throws Throwable {
        throw e;
    }
}
