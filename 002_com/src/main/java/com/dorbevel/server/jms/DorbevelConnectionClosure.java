/*
 * Wraps opening a TCP socket to a fixed address and port as a PrivilegedExceptionAction; run
 * returns the connected Socket and lets any connect exception propagate to the caller.
 */
package com.dorbevel.server.jms;

import java.net.InetAddress;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;

/**
 * Opens the socket of a remote connection.
 */
final class DorbevelConnectionClosure implements PrivilegedExceptionAction {
    private final InetAddress m_addr;
    private final int m_port;

    DorbevelConnectionClosure(InetAddress addr, int port) {
        m_addr = addr;
        m_port = port;
    }

    public Object run() throws Exception {
        return new Socket(m_addr, m_port);
    }
}
