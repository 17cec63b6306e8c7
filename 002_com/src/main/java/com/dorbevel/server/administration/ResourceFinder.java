package com.dorbevel.server.administration;

public interface ResourceFinder
{
}
