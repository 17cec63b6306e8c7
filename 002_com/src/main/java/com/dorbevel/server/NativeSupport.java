package com.dorbevel.server;

public class NativeSupport
{
}
