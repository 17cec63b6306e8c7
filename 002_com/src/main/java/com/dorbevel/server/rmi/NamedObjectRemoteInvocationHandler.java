package com.dorbevel.server.rmi;

/**
 * Handler of an object that was looked up by name: on failure it looks the name up again.
 */
public class NamedObjectRemoteInvocationHandler extends RecoverableRemoteInvocationHandler {
    protected RMIContext context;
    protected String name;

    public NamedObjectRemoteInvocationHandler(RMIConnection connection, RMIContext context, String name) {
        super(connection);
        this.context = context;
        this.name = name;
    }

    /**
     * Looks the same name up again in the same context; a result that is not a DorbevelRemote
     * proxy gives null.
     */
    protected DorbevelRemote getFreshObject() throws Throwable {
        Object o = connection.getServer().lookup(context, name);
        return o instanceof DorbevelRemote ? (DorbevelRemote) o : null;
    }
}
