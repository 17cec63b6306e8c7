package com.dorbevel.server.ejb;

/**
 * Base of the generated homes of entity beans that the container keeps in a database; the
 * descriptor gives it its data source container, locking mode and write access.
 */
public abstract class DBEntityEJBHome extends EntityEJBHome
{
}
