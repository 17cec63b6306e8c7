package com.dorbevel.server.connector.deployment;

public class ResourceAdapter
{
}
