package com.dorbevel.server;

public class ApplicationClient
{
}
