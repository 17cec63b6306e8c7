package com.dorbevel.server;

/**
 * Type a transaction-manager-connector class of server.xml must implement; the server keeps the
 * instance on its transaction manager.
 */
public interface TransactionManagerConnector
{
}
