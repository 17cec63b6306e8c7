package com.dorbevel.server.ejb;

/**
 * Marks objects whose state the container manages, such as the relationship collections of CMP
 * entities.
 */
public interface ContainerManagedObject
{
}
