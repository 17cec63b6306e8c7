package com.dorbevel.server;

public class ErrorCodeConfig
{
}
