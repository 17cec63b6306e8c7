package com.dorbevel.server.ejb;

/**
 * Hands out primary keys for entities whose key the container generates.
 */
public interface IdentityGenerator
{
}
