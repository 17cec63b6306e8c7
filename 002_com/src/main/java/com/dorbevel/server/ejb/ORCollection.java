package com.dorbevel.server.ejb;

/**
 * A container-managed relationship Collection of a CMP entity; the generated class keeps it
 * in step with the database.
 */
public interface ORCollection extends ContainerManagedObject, java.util.Collection
{
}
