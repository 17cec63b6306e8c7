package com.oracle.iiop.server;

public class IIOPServerConfig
{
}
