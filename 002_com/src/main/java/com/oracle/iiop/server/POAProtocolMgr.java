package com.oracle.iiop.server;

public class POAProtocolMgr
{
}
