package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.Table;
import com.dorbevel.server.ejb.database.TableNameContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the tables of one deployment, so that two beans or mappings never share a table by
 * accident: a name that is taken gets a numbered variant unless it was asked for firmly.
 */
public class ORNameMapper
{
  /**
   * Keys of tablesByName are lower-cased, so names that differ only in case count as the same
   * table.
   */
  private final Map tablesByContainer = new HashMap();
  private final Map tablesByName = new HashMap();

  public Table getTable(TableNameContainer container)
  {
    return (Table)tablesByContainer.get(container);
  }

  public boolean hasTables()
  {
    return !tablesByContainer.isEmpty();
  }

  /**
   * The table of container, made on first request. A firm request keeps the requested name even
   * if another container uses it; otherwise a taken name gets "_2", "_3", ... and the container
   * is told the name finally used.
   */
  public Table lookupTable(TableNameContainer container, boolean firmRequest, DatabaseSchema schema)
  {
    Table table = (Table)tablesByContainer.get(container);
    // Later calls return the first table, whatever firmRequest or schema they pass.
    if (table != null)
      return table;
    String requested = container.getTableName();
    String name = requested;
    if (!firmRequest)
    {
      // If "Account" and "Account_2" are taken, a request for "account" becomes "account_3".
      for (int i = 2; tablesByName.containsKey(name.toLowerCase()); i++)
        name = requested + '_' + i;
      if (!name.equals(requested))
        container.setTableName(name);
    }
    // After a firm request for a taken name, this finds the existing Table, and both containers
    // share it.
    table = (Table)tablesByName.get(name.toLowerCase());
    if (table == null)
    {
      table = new Table(name, schema);
      tablesByName.put(name.toLowerCase(), table);
    }
    tablesByContainer.put(container, table);
    return table;
  }
}
