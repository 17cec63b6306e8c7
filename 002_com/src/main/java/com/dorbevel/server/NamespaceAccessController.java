package com.dorbevel.server;

public class NamespaceAccessController
{
}
