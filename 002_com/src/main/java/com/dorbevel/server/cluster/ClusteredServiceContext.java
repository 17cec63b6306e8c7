package com.dorbevel.server.cluster;

public interface ClusteredServiceContext
{
}
