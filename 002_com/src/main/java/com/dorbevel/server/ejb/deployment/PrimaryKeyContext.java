/*
 * Lets primary-key handling query an entity's primary-key field, class loader, table name,
 * container-managed fields and bean properties, and look up a field by name against a given
 * context.
 */
package com.dorbevel.server.ejb.deployment;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Set;

public interface PrimaryKeyContext 
{
    public ContainerManagedField getPrimaryKey();
    public ClassLoader getClassLoader();
    public String getTableName();
    public Set getContainerManagedFields();

    public ContainerManagedField getContainerManagedField(String fieldName, PrimaryKeyContext container);
    public PropertyDescriptor[] getProperties() throws IntrospectionException;
    public boolean isPropertyMethod(Method m) throws IntrospectionException;
}
