package com.dorbevel.server.rmi;

import com.dorbevel.net.AccessRegionSet;
import com.dorbevel.server.ServerConfig;

import java.net.InetAddress;
import java.util.List;

/**
 * Settings of the RMI server (rmi.xml).
 */
public interface RMIServerConfig extends ServerConfig {
    /** Remote servers to connect to, as RMIServerInfo. */
    List getNodes();

    AccessRegionSet getAccessRegionSet();

    long getTaskManagerInterval();

    /** Seconds an idle server connection is kept; 0 for no limit. */
    int getServerConnectionTimeout();

    boolean getSerializeCalls();

    boolean isClustered();

    InetAddress getClusterAddress();

    int getClusterPort();

    long getClusterID();

    String getClusterUsername();

    String getClusterPassword();
}
