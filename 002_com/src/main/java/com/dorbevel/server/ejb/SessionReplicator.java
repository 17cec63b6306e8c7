package com.dorbevel.server.ejb;

/**
 * Copies stateful session state elsewhere so it survives the loss of this server.
 */
public interface SessionReplicator
{
}
