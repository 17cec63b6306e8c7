package com.dorbevel.server.cluster;

public class ClusterListener
{
}
