/*
 * Wraps a connection's raw stream in its RMI stream class. The constructor used decides input or
 * output, and connection.isSpecial() picks the Special variant over the plain one.
 */
package com.dorbevel.server.rmi;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedExceptionAction;

/**
 * Creates the input or output stream of a connection with the server's own permissions.
 */
public class CreateRMIStreamPrivilegedAction implements PrivilegedExceptionAction {
    private InputStream in;
    private OutputStream out;
    private RMIConnection connection;

    public CreateRMIStreamPrivilegedAction(InputStream in, RMIConnection connection) {
        this.in = in;
        this.connection = connection;
    }

    public CreateRMIStreamPrivilegedAction(OutputStream out, RMIConnection connection) {
        this.out = out;
        this.connection = connection;
    }

    public Object run() throws Exception {
        // Each constructor sets only one of in and out, so a non-null in selects the input side.
        if (in != null) {
            return connection.isSpecial() ? new SpecialRMIInputStream(in, connection) : new RMIInputStream(in, connection);
        }
        return connection.isSpecial() ? new SpecialRMIOutputStream(out, connection) : new RMIOutputStream(out, connection);
    }
}
