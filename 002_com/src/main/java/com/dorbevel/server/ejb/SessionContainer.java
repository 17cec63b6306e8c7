/*
 * Remote lookup of a stateful session by id and checksum, as the server object or as its remote
 * EJBObject.
 */
package com.dorbevel.server.ejb;

public interface SessionContainer extends java.rmi.Remote {

	
	public StatefulSessionEJBObject getSession(long id, long checksum) throws java.rmi.RemoteException;

	public javax.ejb.EJBObject getRemoteSession(long id, long checksum) throws java.rmi.RemoteException;
	
}
