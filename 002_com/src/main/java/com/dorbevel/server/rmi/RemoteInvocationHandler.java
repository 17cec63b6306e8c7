package com.dorbevel.server.rmi;

import com.dorbevel.reflect.InvocationHandler;

import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * Client side of a remote object: forwards each proxy call over the connection it came from and
 * releases the remote binding once the proxy is collected, unless the connection has gone down since
 * (the id may name another object of the server it has reconnected to).
 */
public class RemoteInvocationHandler implements InvocationHandler {
    public RMIConnection connection;
    public RMIContext domain;
    public long id;
    public long checksum;
    public RMIInterfaceType type;
    public Object object;
    public InetAddress address;
    public int port;
    /** The connection's session this object was received in: a connection reconnected to a restarted server has another. */
    private int connectionID;

    public RemoteInvocationHandler(RMIConnection connection) {
        this.connection = connection;
        this.domain = connection.currentRemoteDomain;
        this.address = connection.getAddress();
        this.port = connection.getPort();
        this.connectionID = connection.currentConnectionID;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (method.getDeclaringClass() == DorbevelRemote.class) {
            return this;
        }
        if (method.getDeclaringClass() == Object.class) {
            if (name.equals("equals")) {
                Object other = args[0];
                if (!(other instanceof DorbevelRemote)) {
                    return Boolean.FALSE;
                }
                RemoteInvocationHandler h = ((DorbevelRemote) other).getInvocationHandler();
                return h.id == id && h.connection == connection ? Boolean.TRUE : Boolean.FALSE;
            }
            if (name.equals("hashCode")) {
                return new Integer(hashCode());
            }
            return "RemoteObject[" + id + "] via " + connection;
        }
        return connection.invokeMethod(domain, id, checksum, method, args);
    }

    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    protected void finalize() throws Throwable {
        try {
            if (connection != null && connection.currentConnectionID == connectionID) {
                connection.releaseObject(id);
            }
        } finally {
            super.finalize();
        }
    }
}
