package com.dorbevel.server.ejb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Reads a container-managed field that spans its own columns.
 */
public interface FieldPersistenceManager
{
  /**
   * Builds the field's value from the current row of set, reading the columns the field spans.
   */
  Object get(ResultSet set) throws SQLException;

  /**
   * The columns the field occupies, keyed by name.
   */
  Map getColumns();
}
