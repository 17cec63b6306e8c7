package com.ixnovia.xedutil.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class DbUtils {

    private final Connection conn;
    
    public DbUtils(Connection conn) {
        super();

        this.conn = conn;
    }


    /**
     * Builds an Oracle row trigger that fills idCol from seqName's nextval on every insert; all
     * names are spliced directly into the SQL text.
     */
    public void createTrigger(String triggerName, String tableName, String seqName, String idCol) throws SQLException {
        
        String q = 
            "CREATE OR REPLACE TRIGGER  " + triggerName + "\n" +
            "  before insert on " + tableName + "\n" +
            "  for each row  \n" +
            "begin\n" +
            "    select " + seqName + ".nextval into :NEW." + idCol + " from dual; \n" +
            "end; ";
        
        Statement stm = conn.createStatement();
        try {
            stm.execute(q);
        } finally {
            // Closed in finally so the statement is released even if execution fails.
            stm.close();
        }
        
    }
    
    /**
     * Creates one trigger against a fixed database; the connection is closed whatever happens.
     */
    public static void main(String[] args) throws ClassNotFoundException, SQLException {
        
        Class.forName("oracle.jdbc.driver.OracleDriver");
        Connection conn = DriverManager.getConnection(
            "jdbc:oracle:thin:@10.211.55.3:1521:XE",
            "db_user",
            "db_password");
   
        try {
            DbUtils dbu = new DbUtils(conn);
            dbu.createTrigger("album_id_trigger", "album", "album_id_seq", "ID");
        } finally {
            conn.close();
        }
        
    }
    
}
