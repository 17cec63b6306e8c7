/*
 * Extends the Oracle row insert with schema setup: initialize opens a connection and, unless the
 * slot table already exists, creates a sequence, the table and an insert trigger. The sequence is
 * created first because the trigger selects from it, and the trigger comes last because it is
 * defined on the table. The trigger fills id from the sequence only when an insert leaves id null.
 * The inherited insert also draws id from the same sequence.
 */
package com.ixnovia.xedutil.slot;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class OracleStructSlotCreator extends OracleSlotCreator implements
		StructSlotCreator {
	private static final Logger logger = Logger.getLogger(OracleStructSlotCreator.class.getName());
	
	private static String getCreateSeq(String moduleTableName) {
		return "create sequence "+moduleTableName+"seq start with 1 increment by 1";
	}

	private static String getCreateTable(String moduleTableName, List<String> idxProps) {
		final StringBuffer propCols = new StringBuffer();
		for(String idxProp : idxProps) {
			// Each index property becomes a VARCHAR(1024) column after id, meta and data.
			propCols.append(',').append(idxProp).append(" VARCHAR(1024)");
		}
		return "CREATE TABLE "+moduleTableName+" ("+
				"id INTEGER," +
				"meta BLOB," +
				"data BLOB"+propCols.toString()+",UNIQUE (id)"+
				")";
	}

	private static String getTrigger(String moduleTableName) {
		return "create trigger "+moduleTableName+"trigger before insert on "+moduleTableName+" for each row "+ 
				"when (new.id is null) "+
				"begin" + 
				" select "+moduleTableName+"seq.nextval into :new.id from dual;"+
				"end;";
	}

	public Connection initialize(String application, String moduleTableName,
			DataSource datasource, String url, String driver, String user, String password, List<String> idxProps)
			throws ClassNotFoundException, SQLException {
		Connection conn;
		if (datasource!=null) {
			// An empty or null user means the data source's own credentials are used.
			if (user==null || "".equals(user)) {
				conn = datasource.getConnection();
			} else {
				try {
					conn = datasource.getConnection(user, password);
				} catch(SQLException e) {
					// If the given credentials are refused, the data source's default credentials
					// are tried instead.
					conn = datasource.getConnection();
				}
			}
		} else {
			Class.forName("oracle.jdbc.driver.OracleDriver"); 
			conn = DriverManager.getConnection("jdbc:oracle:thin:@slotdb.example:1521:slotdb", user, password);
		}
		if (exists(conn, moduleTableName)) {
			return conn;
		}
		Statement stm = conn.createStatement();
		try {
			stm.execute(getCreateSeq(moduleTableName));
		}finally { 
			stm.close();
		}
		stm = conn.createStatement();
		try {
			stm.execute(getCreateTable(moduleTableName, idxProps));
		}finally { 
			stm.close();
		}
		stm = conn.createStatement();
		try {
			stm.execute(getTrigger(moduleTableName));
		}finally { 
			stm.close();
		}
		return conn;
	}

	private boolean exists(Connection conn, String moduleTableName) throws SQLException {
		final PreparedStatement stm = conn.prepareStatement("SELECT count(table_name) FROM user_tables WHERE table_name=?");
		try {
			stm.setString(1, moduleTableName);
			final ResultSet rs = stm.executeQuery();
			rs.next();
			// Only a count of exactly one counts as existing; the table name is matched as passed.
			return rs.getInt(1)==1;
		} finally {
			stm.close();
		}
	}

}
