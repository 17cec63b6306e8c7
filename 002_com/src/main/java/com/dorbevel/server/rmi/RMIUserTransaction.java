package com.dorbevel.server.rmi;

import java.rmi.Remote;

import javax.transaction.UserTransaction;

/**
 * The server's UserTransaction as remote clients call it: begin leaves the transaction with the
 * calling client thread, which sends it along with its later calls until commit or rollback.
 */
public interface RMIUserTransaction extends UserTransaction, Remote {
}
