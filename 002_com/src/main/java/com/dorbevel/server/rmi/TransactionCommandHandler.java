/*
 * Carries out one transaction command from the master node on a pool thread and always sends an
 * answer. The transaction is looked up first among the connection's active transactions and then
 * in the application server's transaction manager. A prepare runs beginFromMaster. Commit or
 * rollback first removes the transaction from the active set and then finishes it. Any failure is
 * returned to the master in the response instead of being thrown.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.util.ByteString;

import javax.transaction.SystemException;

/**
 * Runs a prepare (4), commit (2) or rollback (6) sent by the transaction's master node and answers
 * it with the following command code.
 */
public class TransactionCommandHandler implements Runnable {
    private RMIConnection connection;
    private int commandID;
    /**
     * Only prepare is checked for explicitly; any code other than prepare or commit is carried out
     * as a rollback.
     */
    private int command;
    private boolean success;
    /**
     * The transaction's id bytes; wrapped in a ByteString, they key connection.activeTransactions.
     */
    private byte[] idData;
    private long id;

    public TransactionCommandHandler(RMIConnection connection, int commandID, int command, boolean success, byte[] idData, long id) {
        this.connection = connection;
        this.commandID = commandID;
        this.command = command;
        this.success = success;
        this.idData = idData;
        this.id = id;
    }

    public void run() {
        Throwable exception = null;
        // Reads and removes of activeTransactions are done under the connection's lock, the same
        // lock used here for the lookup.
        ByteString key = new ByteString(idData);
        try {
            ApplicationServerTransaction tx;
            synchronized (connection) {
                tx = (ApplicationServerTransaction) connection.activeTransactions.get(key);
            }
            if (tx == null) {
                // The false argument is passed on to the transaction manager as is; if both
                // lookups return null, the master gets a SystemException.
                tx = connection.getServer().getApplicationServer().getTransactionManager().getTransaction(id, idData, false);
            }
            if (tx == null) {
                throw new SystemException("No such transaction");
            }
            if (command == RMIConnection.TRANSACTION_PREPARE) {
                // The master's success flag goes into beginFromMaster; a false result turns into
                // an error answer, so the master learns that this node cannot commit.
                if (!tx.beginFromMaster(success)) {
                    throw new SystemException("Transaction marked for rollback");
                }
            } else {
                synchronized (connection) {
                    // The entry is removed before committing or rolling back, so it is gone even
                    // if that step throws.
                    connection.activeTransactions.remove(key);
                }
                if (command == RMIConnection.TRANSACTION_COMMIT) {
                    tx.commitLocal();
                } else {
                    tx.rollback();
                }
            }
        } catch (Throwable t) {
            exception = t;
        }
        // The answer code is always the command plus one: prepare 4 answers 5, commit 2 answers 3,
        // rollback 6 answers 7. A null exception means success.
        connection.writeTransactionResponse(commandID, exception, command + 1);
    }
}
