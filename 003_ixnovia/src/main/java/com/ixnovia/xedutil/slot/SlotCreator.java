/*
 * Declares how a slot row is inserted over a given JDBC connection, using its id, its required
 * non-null columns and its properties.
 */
package com.ixnovia.xedutil.slot;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public interface SlotCreator
{

    String insertSlotRow(final Connection con, final String slotId, final List<String> nonNullColumns, final Properties props)
	throws SQLException, IOException;

}
