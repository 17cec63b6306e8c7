package com.dorbevel.server;

public class RuntimeSecurityRole
{
}
