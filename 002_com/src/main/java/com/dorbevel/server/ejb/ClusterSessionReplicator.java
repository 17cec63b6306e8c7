package com.dorbevel.server.ejb;

/**
 * Replicates session state to a peer server in the cluster.
 */
public class ClusterSessionReplicator implements SessionReplicator
{
  protected SessionClusterInteraction peer;

  /**
   * Replaces any earlier peer; a null peer is stored as given.
   */
  public synchronized void setPeer(SessionClusterInteraction peer)
  {
    this.peer = peer;
  }
}
