/*
 * Creates a database trigger over a caller-supplied connection, filling a table's id column from a
 * sequence before each inserted row. main connects using arguments or system properties and
 * creates one such trigger.
 */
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
     * Uses Oracle PL/SQL syntax (sequence.nextval selected from dual into :NEW). The names are
     * pasted into the SQL text unquoted, so they must be plain identifiers. CREATE OR REPLACE lets
     * a repeated run overwrite an existing trigger of the same name.
     */
    public void createTrigger(String triggerName, String tableName, String seqName, String idCol) throws SQLException {
        
        String q = 
            "CREATE OR REPLACE TRIGGER  " + triggerName + "\n" +
            "  before insert on " + tableName + "\n" +
            "  for each row  \n" +
            "begin\n" +
            "    select " + seqName + ".nextval into :NEW." + idCol + " from dual; \n" +
            "end; ";
        
        // The statement is closed in finally even when execute fails; the connection stays open
        // and remains the caller's to close.
        Statement stm = conn.createStatement();
        try {
            stm.execute(q);
        } finally {
            stm.close();
        }
        
    }
    
    /**
     * Creates one trigger in the database named by the arguments (url [user [password]]) or else
     * the system properties dbutils.url, dbutils.user and dbutils.password; dbutils.driver may
     * name a JDBC driver class to load. The connection is closed whatever happens.
     */
    public static void main(String[] args) throws ClassNotFoundException, SQLException {
        
        // A command-line argument takes precedence over the matching property; a user or password
        // found in neither is passed as null.
        String url = args.length > 0 ? args[0] : System.getProperty("dbutils.url");
        if (url == null) {
            throw new IllegalArgumentException("Usage: DbUtils url [user [password]] or -Ddbutils.url=...");
        }
        if (System.getProperty("dbutils.driver") != null) {
            Class.forName(System.getProperty("dbutils.driver"));
        }
        Connection conn = DriverManager.getConnection(url,
            args.length > 1 ? args[1] : System.getProperty("dbutils.user"),
            args.length > 2 ? args[2] : System.getProperty("dbutils.password"));
   
        try {
            DbUtils dbu = new DbUtils(conn);
            dbu.createTrigger("album_id_trigger", "album", "album_id_seq", "ID");
        } finally {
            conn.close();
        }
        
    }
    
}
