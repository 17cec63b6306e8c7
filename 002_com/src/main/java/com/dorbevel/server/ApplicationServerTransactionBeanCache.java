package com.dorbevel.server;

public class ApplicationServerTransactionBeanCache
{
}
