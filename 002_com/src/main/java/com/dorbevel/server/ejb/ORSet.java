package com.dorbevel.server.ejb;

/**
 * A container-managed relationship Set of a CMP entity; the generated class keeps it
 * in step with the database.
 */
public interface ORSet extends ContainerManagedObject, java.util.Set
{
}
