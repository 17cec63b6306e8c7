package com.dorbevel.server;

public class FatalErrorCodesConfig
{
}
