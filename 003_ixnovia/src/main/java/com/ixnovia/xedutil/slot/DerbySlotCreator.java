/*
 * Inserts one slot row into a Derby table and returns the new row's id as a string. The row is
 * added through an updatable result set over a SELECT of id, meta and the index columns. The
 * serialized properties go into meta, and each index property goes into its own column. The id
 * comes from IDENTITY_VAL_LOCAL, or else from generated keys.
 */
package com.ixnovia.xedutil.slot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class DerbySlotCreator implements SlotCreator {

	/**
	 * Built from the first call's table and index list, then reused by every later call.
	 */
	private String createSlotQuery;
	
	public String insertSlotRow(Connection conn, final String slotsTable, final List<String> idxProps, final Properties properties) throws SQLException, IOException {
		if (createSlotQuery==null) {
			createSlotQuery = createStm(idxProps, slotsTable);
		}
		
		final PreparedStatement createSlotStm = conn.prepareStatement(createSlotQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		try {
			String id = null;
			int[] length = new int[1];
			// length is an out parameter: it ends up holding the byte count passed with the stream
			// below.
			final ByteArrayInputStream metaStream =  DbSlotManager.makeByteStreamFromObject(properties, length);
			ResultSet rs = createSlotStm.executeQuery();
			rs.moveToInsertRow();
			for(String idxProp : idxProps) {
				rs.updateString(idxProp, properties.getProperty(idxProp));
			}
			// Index 2 is meta, the second column of the SELECT.
			rs.updateBinaryStream(2, metaStream, length[0]);
			rs.insertRow();
			// The identity value Derby assigned to the inserted row is read back for this connection.
			final PreparedStatement identityStm = conn.prepareStatement("VALUES IDENTITY_VAL_LOCAL()");
			try {
				ResultSet identityRs = identityStm.executeQuery();
				if (identityRs.next() && identityRs.getObject(1) != null)
					id = "" + identityRs.getInt(1);
			} finally {
				identityStm.close();
			}
			if (id == null) {
				// fall back to generated keys when no identity value was reported
				DatabaseMetaData metaData = conn.getMetaData();
				if (metaData.supportsGetGeneratedKeys()) {
					ResultSet generatedKeys = createSlotStm.getGeneratedKeys();
					if (generatedKeys.next())
						id = "" + generatedKeys.getInt(1);
				}
			}
			// Reached after the row was inserted, so the row stays but no id is returned.
			if (id==null) {
				throw new IllegalStateException("Cannot acquire id of the inserted row.");
			}
			return id;
		}
		finally {
			createSlotStm.close();
		}
	}

	private String createStm(final List<String> idxProps, final String slotsTable) {
		StringBuffer createSlotQueryBuf = new StringBuffer();
		createSlotQueryBuf.append("SELECT id,meta");
		for(String idxProp : idxProps) {
			createSlotQueryBuf.append(',').append(idxProp);
		}
		createSlotQueryBuf.append(" FROM ").append(slotsTable).append(" FOR UPDATE");
		return createSlotQueryBuf.toString();
	}

}
