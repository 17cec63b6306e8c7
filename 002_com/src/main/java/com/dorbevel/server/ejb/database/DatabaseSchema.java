package com.dorbevel.server.ejb.database;

import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.xml.XMLUtils;

import java.rmi.RemoteException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The SQL column types a database uses for Java types, and the words it does not take as column
 * names. Read from a database-schema file:
 * <pre>
 * &lt;database-schema name="..."&gt;
 *   &lt;type-mapping type="java.lang.String" name="VARCHAR(255)"/&gt;
 *   &lt;disallowed-field name="order"/&gt;
 * &lt;/database-schema&gt;
 * </pre>
 * or worked out from a data source's JDBC metadata. Serializable values that have no mapping of
 * their own use the mapping of java.io.Serializable.
 */
public class DatabaseSchema
{
  /**
   * Java type, JDBC type and standard SQL type of the mappings every schema starts from.
   */
  private static final Object[][] DEFAULTS = {
    {"boolean", Integer.valueOf(Types.SMALLINT), "SMALLINT"},
    {"java.lang.Boolean", Integer.valueOf(Types.SMALLINT), "SMALLINT"},
    {"byte", Integer.valueOf(Types.SMALLINT), "SMALLINT"},
    {"java.lang.Byte", Integer.valueOf(Types.SMALLINT), "SMALLINT"},
    {"short", Integer.valueOf(Types.SMALLINT), "SMALLINT"},
    {"java.lang.Short", Integer.valueOf(Types.SMALLINT), "SMALLINT"},
    {"int", Integer.valueOf(Types.INTEGER), "INTEGER"},
    {"java.lang.Integer", Integer.valueOf(Types.INTEGER), "INTEGER"},
    {"long", Integer.valueOf(Types.BIGINT), "BIGINT"},
    {"java.lang.Long", Integer.valueOf(Types.BIGINT), "BIGINT"},
    {"float", Integer.valueOf(Types.REAL), "REAL"},
    {"java.lang.Float", Integer.valueOf(Types.REAL), "REAL"},
    {"double", Integer.valueOf(Types.DOUBLE), "DOUBLE"},
    {"java.lang.Double", Integer.valueOf(Types.DOUBLE), "DOUBLE"},
    {"char", Integer.valueOf(Types.CHAR), "CHAR(1)"},
    {"java.lang.Character", Integer.valueOf(Types.CHAR), "CHAR(1)"},
    {"java.lang.String", Integer.valueOf(Types.VARCHAR), "VARCHAR(255)"},
    {"java.math.BigDecimal", Integer.valueOf(Types.DECIMAL), "DECIMAL(31,8)"},
    {"java.math.BigInteger", Integer.valueOf(Types.DECIMAL), "DECIMAL(31,0)"},
    {"java.util.Date", Integer.valueOf(Types.TIMESTAMP), "TIMESTAMP"},
    {"java.sql.Date", Integer.valueOf(Types.DATE), "DATE"},
    {"java.sql.Time", Integer.valueOf(Types.TIME), "TIME"},
    {"java.sql.Timestamp", Integer.valueOf(Types.TIMESTAMP), "TIMESTAMP"},
    {"[B", Integer.valueOf(Types.BLOB), "BLOB"},
    {"java.io.Serializable", Integer.valueOf(Types.BLOB), "BLOB"},
  };

  protected String name;
  /**
   * Keys are Class.getName() values, so byte arrays are stored under "[B". Values are the SQL text
   * used for the column type.
   */
  protected final Map typeNames = new HashMap();
  /**
   * Held in lower case; isReservedWord lower-cases its argument before looking it up.
   */
  protected final Set disallowed = new HashSet();

  /**
   * A schema of the standard SQL mappings only.
   */
  public DatabaseSchema(String name)
  {
    this.name = name;
    // The defaults go in first, so a mapping from a file or from metadata replaces the default for
    // that type only.
    for (int i = 0; i < DEFAULTS.length; i++)
      typeNames.put(DEFAULTS[i][0], DEFAULTS[i][2]);
  }

  /**
   * From the root node of a database-schema file; its mappings replace the standard ones.
   */
  public DatabaseSchema(Node root, String path) throws InstantiationException
  {
    this(path);
    // Without a name attribute the schema keeps the path as its name.
    String value = XMLUtils.getNodeAttribute(root, "name");
    if (value != null)
      name = value;
    NodeList nodes = root.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      String nodeName = node.getNodeName();
      if (nodeName.equals("type-mapping"))
      {
        String type = XMLUtils.getNodeAttribute(node, "type");
        String sqlName = XMLUtils.getNodeAttribute(node, "name");
        if (type == null || sqlName == null)
          throw new InstantiationException("type-mapping needs type and name attributes in " + path);
        // "byte[]" in the file is stored under "[B", the name Class.getName gives byte arrays, so
        // getTypeName finds it. A later mapping for the same type replaces an earlier one.
        typeNames.put("byte[]".equals(type) ? "[B" : type, sqlName);
      }
      else if (nodeName.equals("disallowed-field"))
        disallowed.add(XMLUtils.getNodeAttribute(node, "name").toLowerCase());
      else if (!nodeName.startsWith("#"))
        throw new InstantiationException("Unknown database-schema tag <" + nodeName + "> in " + path);
    }
  }

  /**
   * From the metadata of the data source: each Java type takes the database's first type name
   * for its JDBC type, and the database's SQL keywords are disallowed as column names.
   */
  public DatabaseSchema(DataSourceConnectionContainer container, String location) throws RemoteException, SQLException
  {
    this(location);
    DataSourceConnection connection = container.getConnection();
    // Stays true unless every step below succeeds, so close is told whether the connection ended
    // in an error.
    boolean error = true;
    try
    {
      DatabaseMetaData metaData = connection.getConnection().getMetaData();
      Map names = new HashMap();
      ResultSet types = metaData.getTypeInfo();
      try
      {
        while (types.next())
        {
          Integer jdbcType = Integer.valueOf(types.getInt("DATA_TYPE"));
          // Only the first row for each JDBC type is kept. JDBC orders getTypeInfo by DATA_TYPE
          // and then by how closely the type matches, so this is the closest type.
          if (!names.containsKey(jdbcType))
            names.put(jdbcType, types.getString("TYPE_NAME"));
        }
      }
      finally
      {
        types.close();
      }
      for (int i = 0; i < DEFAULTS.length; i++)
      {
        // Looks up the Integer JDBC type from DEFAULTS column 1. A JDBC type the database does not
        // list keeps its standard SQL name.
        String sqlName = (String)names.get(DEFAULTS[i][1]);
        if (sqlName != null)
        {
          String standard = (String)DEFAULTS[i][2];
          // The size of the standard name is carried over. For example, a database name "NUMERIC"
          // for DECIMAL becomes "NUMERIC(31,8)" for BigDecimal and "NUMERIC(31,0)" for BigInteger.
          int size = standard.indexOf('(');
          typeNames.put(DEFAULTS[i][0], size < 0 ? sqlName : sqlName + standard.substring(size));
        }
      }
      // getSQLKeywords returns a comma-separated list; each word is trimmed and lower-cased before
      // it is added.
      StringTokenizer keywords = new StringTokenizer(metaData.getSQLKeywords(), ",");
      while (keywords.hasMoreTokens())
        disallowed.add(keywords.nextToken().trim().toLowerCase());
      error = false;
    }
    finally
    {
      connection.close(error);
    }
  }

  public String getName()
  {
    return name;
  }

  /**
   * Whether type has a column type of its own.
   */
  public boolean isSimpleType(Class type)
  {
    // A Serializable class with no mapping of its own is not simple here, even though getTypeName
    // gives it a column type.
    return typeNames.containsKey(type.getName());
  }

  /**
   * The column type for values of type, or null when they cannot be stored in a column.
   */
  public String getTypeName(Class type)
  {
    String sqlName = (String)typeNames.get(type.getName());
    // This fallback never applies to primitive types, which are not Serializable. For example, an
    // unmapped serializable class gets "BLOB" from the defaults.
    if (sqlName == null && java.io.Serializable.class.isAssignableFrom(type))
      sqlName = (String)typeNames.get("java.io.Serializable");
    return sqlName;
  }

  public boolean isReservedWord(String word)
  {
    // Null is never a reserved word, and the comparison ignores case.
    return word != null && disallowed.contains(word.toLowerCase());
  }

  public String toString()
  {
    return "database-schema " + name;
  }
}
