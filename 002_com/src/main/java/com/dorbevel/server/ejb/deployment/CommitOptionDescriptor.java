package com.dorbevel.server.ejb.deployment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The commit option of an entity (A, B or C, as 1 to 3) with its cache settings and, for
 * optimistic concurrency, the version column (OCA field) and the fields left out of the cache.
 */
public class CommitOptionDescriptor
{
  /**
   * Entry 0 is null so that options 1 to 3 index the array directly.
   */
  private static final String[] MODES = {null, "A", "B", "C"};

  protected int option;
  protected int numberOfBuckets = 1001;
  protected int ttl = -1;
  protected String name;
  protected String type;
  protected String dbName;
  protected ContainerManagedField field;
  protected List nonCMRFields;

  /**
   * A field kept out of the entity cache.
   */
  public static class NonCMRField
  {
    private final String name;
    private final String type;
    private final boolean clone;

    public NonCMRField(String name, String type, boolean clone)
    {
      this.name = name;
      this.type = type;
      this.clone = clone;
    }

    public String getName()
    {
      return name;
    }

    public String getType()
    {
      return type;
    }

    public boolean getClone()
    {
      return clone;
    }
  }

  public CommitOptionDescriptor(int option)
  {
    this.option = option;
  }

  public int getOption()
  {
    return option;
  }

  public String getOptionStr()
  {
    // Option 0 gives null; a value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
    return MODES[option];
  }

  /**
   * From the mode attribute: A, B or C (case ignored); anything else is reported and ignored.
   */
  public void setOption(String mode)
  {
    // The loop starts at 1 to skip the null entry. A null mode throws NullPointerException, and an
    // unknown mode leaves the option as it was.
    for (int i = 1; i < MODES.length; i++)
      if (MODES[i].equalsIgnoreCase(mode.trim()))
      {
        option = i;
        return;
      }
    System.err.println("Invalid commit-option mode " + mode);
  }

  /**
   * Options A and B keep entity state in the shared cache between transactions.
   */
  public boolean isCacheable()
  {
    return option == 1 || option == 2;
  }

  public int getNumberOfBuckets()
  {
    return numberOfBuckets;
  }

  public void setNumberOfBuckets(int numberOfBuckets)
  {
    this.numberOfBuckets = numberOfBuckets;
  }

  public int getTTL()
  {
    return ttl;
  }

  public void setTTL(int ttl)
  {
    this.ttl = ttl;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * The Java type of the version field, "int" or "long".
   */
  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  /**
   * The SQL type of the version column.
   */
  public String getDbType()
  {
    // Any type other than "long", null included, is stored as INTEGER.
    return "long".equals(type) ? "BIGINT" : "INTEGER";
  }

  public String getDbNname()
  {
    return dbName;
  }

  public void setDbNname(String dbName)
  {
    this.dbName = dbName;
  }

  public ContainerManagedField getField()
  {
    return field;
  }

  public void setField(ContainerManagedField field)
  {
    this.field = field;
  }

  /**
   * Whether an OCA (version) field is mapped.
   */
  public boolean useOCA()
  {
    // Only the field name switches OCA on; the column name is optional.
    return name != null;
  }

  public void addNonCMRField(String name, String type, boolean clone)
  {
    if (nonCMRFields == null)
      nonCMRFields = new ArrayList();
    nonCMRFields.add(new NonCMRField(name, type, clone));
  }

  public boolean hasNonCMRFields()
  {
    return nonCMRFields != null && !nonCMRFields.isEmpty();
  }

  public NonCMRField[] getNonCMRFields()
  {
    // Never returns null; with no fields the array is empty.
    return nonCMRFields == null ? new NonCMRField[0] : (NonCMRField[])nonCMRFields.toArray(new NonCMRField[nonCMRFields.size()]);
  }

  /**
   * Reads the version column of the entity's row.
   */
  public String getOCASelectStatement(EntityBeanDescriptor bean)
  {
    return "select " + getColumn() + " from " + bean.getTableName() + " where " + getKeyCondition(bean);
  }

  /**
   * Locks the entity's row if its version column still holds the version bound last.
   */
  public String getOCASelectForUpdateStatement(EntityBeanDescriptor bean)
  {
    // Parameters are bound as the key first, then the version.
    return getOCASelectStatement(bean) + " and " + getColumn() + " = ? for update";
  }

  private String getColumn()
  {
    // Without a column name, the column is the field name.
    return dbName != null ? dbName : name;
  }

  private static String getKeyCondition(EntityBeanDescriptor bean)
  {
    ContainerManagedField key = bean.getPrimaryKey();
    StringBuffer condition = new StringBuffer();
    // A composite key binds one parameter per part, in part order. For example, parts id and
    // region give "id = ? and region = ?".
    if (bean.getPrimaryKeyField() == null && !bean.isAutomaticIdentity())
    {
      for (Iterator i = key.getPropertyFields().iterator(); i.hasNext(); )
      {
        if (condition.length() > 0)
          condition.append(" and ");
        condition.append(((ContainerManagedField)i.next()).getDatabaseName()).append(" = ?");
      }
    }
    else
      condition.append(key.getDatabaseName()).append(" = ?");
    return condition.toString();
  }
}
