package com.dorbevel.server;

public class XMLConnectorsConfig
{
}
