package com.dorbevel.server.cluster;

/**
 * What a clustered service is part of: the cluster listener it was added to.
 */
public interface ClusteredServiceContext
{
}
