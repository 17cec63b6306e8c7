package com.dorbevel.server;

public class WebModuleCollectionModificationListener
{
}
