package com.dorbevel.server;

public class ApplicationPermissionCollection
{
}
