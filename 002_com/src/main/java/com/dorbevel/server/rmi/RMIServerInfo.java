package com.dorbevel.server.rmi;

import java.net.InetAddress;

/**
 * A remote RMI server named in rmi.xml (a server element).
 */
public class RMIServerInfo {
    public InetAddress address;
    public int port = RMIServer.DEFAULT_PORT;
    public String username;
    public String password;
    public String application;
    public String httpTunnelPath;
    public boolean secure;
}
