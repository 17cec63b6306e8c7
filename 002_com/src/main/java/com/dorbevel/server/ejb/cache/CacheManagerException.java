package com.dorbevel.server.ejb.cache;

public class CacheManagerException extends Exception
{
}
