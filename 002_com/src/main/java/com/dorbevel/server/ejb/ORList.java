package com.dorbevel.server.ejb;

/**
 * A container-managed relationship List of a CMP entity; the generated class keeps it
 * in step with the database.
 */
public interface ORList extends ContainerManagedObject, java.util.List
{
}
