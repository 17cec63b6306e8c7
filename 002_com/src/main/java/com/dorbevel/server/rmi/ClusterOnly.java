package com.dorbevel.server.rmi;

import java.rmi.Remote;

/**
 * Marks remote interfaces that are only exported over cluster connections.
 */
public interface ClusterOnly extends Remote {
}
