/*
 * Remote interface, for cluster members only, that accepts migrated session data as bytes.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ClusterOnly;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SessionClusterInteraction
	extends Remote, ClusterOnly
{
	void migrateSessions(byte[] data) throws RemoteException;

}
