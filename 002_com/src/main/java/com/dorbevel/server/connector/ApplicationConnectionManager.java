package com.dorbevel.server.connector;

public class ApplicationConnectionManager
{
}
