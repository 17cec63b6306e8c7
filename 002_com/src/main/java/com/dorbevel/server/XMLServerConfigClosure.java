package com.dorbevel.server;

public class XMLServerConfigClosure
{
}
