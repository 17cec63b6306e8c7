/*
 * Adds to slot creation a setup step that returns a JDBC Connection, given a driver class and URL
 * or a data source, credentials, catalog, schema and tables.
 */
package com.ixnovia.xedutil.slot;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

public interface StructSlotCreator
    extends SlotCreator
{
    Connection initialize(final String drClassName
			  , final String jdbcUrl
			  , final DataSource dataSource
			  , final String userName, final String passWord
			  , final String catalog, final String schema
			  , final List<String> table)
	throws ClassNotFoundException, SQLException;
}
