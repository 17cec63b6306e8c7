package com.dorbevel.server;

public class XMLDataSourcesConfig
{
}
