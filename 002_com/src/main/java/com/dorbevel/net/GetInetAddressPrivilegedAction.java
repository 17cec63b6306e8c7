/*
 * Wraps a host-name lookup as a PrivilegedAction for AccessController.doPrivileged; run returns
 * the InetAddress, or null when the name cannot be resolved.
 */
package com.dorbevel.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

public class GetInetAddressPrivilegedAction implements PrivilegedAction {

    private String name;

    public GetInetAddressPrivilegedAction(String name) {
        this.name = name;
    }

    public Object run() {

        try {
            return InetAddress.getByName(name);
        } catch (UnknownHostException e) {
        }

        return null;
    }

}
