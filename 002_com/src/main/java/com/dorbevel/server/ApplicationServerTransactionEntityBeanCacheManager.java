package com.dorbevel.server;

public class ApplicationServerTransactionEntityBeanCacheManager
{
}
