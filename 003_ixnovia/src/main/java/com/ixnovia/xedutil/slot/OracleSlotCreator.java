/*
 * Inserts one slot row into an Oracle table with a prepared INSERT that takes the id from the
 * table's sequence, then returns that id read through generated keys. The serialized properties
 * bind to parameter 1, and the index properties bind to parameters 2 onwards in list order.
 */
package com.ixnovia.xedutil.slot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class OracleSlotCreator implements SlotCreator {

	private String createSlotQuery;
	
	public String insertSlotRow(Connection conn, final String slotsTable, final List<String> idxProps, final Properties properties) throws SQLException, IOException
	{
		// Builds the INSERT only on the first call; later calls reuse it whatever table or list
		// they pass.
		createStm(slotsTable, idxProps);

		final PreparedStatement createSlotStm = conn.prepareStatement(createSlotQuery, new String[] {"id"});
		try {
			final int[] length = new int[1];
			final ByteArrayInputStream metaStream =  DbSlotManager.makeByteStreamFromObject(properties, length);
			createSlotStm.setBinaryStream(1, metaStream, length[0]);
			
			for(int i = 0; i < idxProps.size(); i++) {
				final String idxProp = idxProps.get(i);
				createSlotStm.setString(i+2, properties.getProperty(idxProp));
			}
			
			createSlotStm.executeUpdate();
			final ResultSet gen = createSlotStm.getGeneratedKeys();
			gen.next();
			final String id = gen.getString(1);
			return id;
		} finally {
			createSlotStm.close();
		}
	}

	private void createStm(final String slotsTable, final List<String> idxProps) {
		if (createSlotQuery!=null)
			return;
		StringBuffer createSlotQueryBuf = new StringBuffer();
		createSlotQueryBuf.append("INSERT INTO ").append(slotsTable);
		StringBuffer cols = new StringBuffer().append(" (id,meta");
		// The sequence name is the table name with seq appended: table T with index properties [a,
		// b] gives INSERT INTO T (id,meta,a,b) values (Tseq.NEXTVAL,?,?,?).
		StringBuffer vals = new StringBuffer().append(" (").append(slotsTable).append("seq.NEXTVAL,?");
		for(String idxProp : idxProps) {
			cols.append(',').append(idxProp);
			vals.append(",?");
		}
		cols.append(')');
		vals.append(')');
		createSlotQueryBuf.append(cols).append(" values").append(vals);
		createSlotQuery = createSlotQueryBuf.toString();
	}

}
