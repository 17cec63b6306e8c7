/*
 * Identifies a transaction by its connection, server ID and ID bytes for use as a hash key. The
 * connection is compared by identity, and remote and rollbackOnly take no part in equality.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.util.ByteString;

public class RMIClientTransaction {
	RMIConnection connection;
	long serverID;
	ByteString id;
	boolean remote;
	boolean rollbackOnly;
	

	public RMIClientTransaction(RMIConnection connection, long serverID, ByteString id, boolean remote) {
		this.connection = connection;
		this.serverID = serverID;
		this.id = id;
		this.remote = remote;
	}

	public boolean
	isRemote() { return remote; }

	public boolean 
	equals(Object other) {
		if ( other instanceof RMIClientTransaction ) {
			RMIClientTransaction otherTransaction = (RMIClientTransaction)other;
			return otherTransaction.connection == connection 
				&& otherTransaction.serverID == serverID 
				&& otherTransaction.id.equals(id);
		}
		else return false;
	}
	
	public int 
	hashCode() {
		// The sum is taken as a long and then cut to an int; equal objects share all three parts,
		// so they hash alike.
		return (int)(serverID + connection.hashCode() + id.hashCode());
	}
}
