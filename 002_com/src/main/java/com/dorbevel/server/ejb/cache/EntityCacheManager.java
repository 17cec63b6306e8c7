package com.dorbevel.server.ejb.cache;

public class EntityCacheManager
{
}
