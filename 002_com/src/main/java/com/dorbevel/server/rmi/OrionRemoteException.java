/*
 * A RemoteException that appends the sender's address, and the user when there is one, to its
 * message once receive has recorded them. Both fields are transient, so the origin is not
 * serialized with the exception.
 */
package com.dorbevel.server.rmi;

import java.net.InetAddress;
import java.rmi.RemoteException;

/**
 * Remote failure of the RMI layer; a received one records which server and user it came from.
 */
public class OrionRemoteException extends RemoteException {
    private transient InetAddress address;
    private transient String user;

    public OrionRemoteException(String message) {
        super(message);
    }

    public OrionRemoteException(String message, Throwable detail) {
        super(message, detail);
    }

    public void receive(InetAddress address, String user) {
        this.address = address;
        this.user = user;
    }

    public String getMessage() {
        String message = super.getMessage();
        // For example, message "timeout" from user "admin" becomes "timeout [from <host address>
        // as admin]". A null or empty user drops the " as" part.
        return address == null ? message : message + " [from " + address.getHostAddress() + (user == null || user.length() == 0 ? "" : " as " + user) + "]";
    }

    static final long serialVersionUID = 6307478425738133817L;
}
