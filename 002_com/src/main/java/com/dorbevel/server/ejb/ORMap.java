package com.dorbevel.server.ejb;

/**
 * A container-managed relationship Map of a CMP entity; the generated class keeps it
 * in step with the database.
 */
public interface ORMap extends ContainerManagedObject, java.util.Map
{
}
