/*
 * Lets an object expose its database table name for reading and replacement.
 */
package com.dorbevel.server.ejb.database;

public interface TableNameContainer {

  String getTableName();

  void setTableName(String tableName);

}
