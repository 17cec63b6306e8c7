package com.dorbevel.server.deployment;

public interface EnvironmentEntryContainer
{
}
