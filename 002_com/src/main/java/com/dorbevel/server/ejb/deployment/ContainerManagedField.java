/*
 * Holds how one entity field, or one part of a composite value, maps to the database, and builds
 * that mapping up in stages. The ejb-jar.xml constructor supplies the name. parseOrionXML adds
 * explicit columns, parts, references and collection mappings. init then supplies the Java type,
 * decides the persistence type if still undecided, and creates or types the parts. Parts point to
 * their parent, so column names and compound names come from the parent chain. writeOrionXML
 * writes back the mapping that parseOrionXML reads, and compareTo orders fields by their compound
 * path.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.FieldPersistenceManager;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.util.ArraySet;
import com.dorbevel.xml.XMLUtils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A container-managed field of an entity (cmp-field or cmr-field), or a part of one. How the field
 * is stored is its persistence type: 0 the OCA version column, 1 one column, 2 the properties of a
 * bean-style value, 3 the public fields of a value (a composite primary key), 4 a reference to
 * another entity, 5 a list, 7 a set, 8 a collection and 9 a map kept in their own table; -1 means
 * not decided yet.
 */
public class ContainerManagedField implements Comparable
{
  protected ContainerManagedField parent;
  protected EntityBeanDescriptor entity;
  protected String name;
  protected String description;
  protected Class type;
  /**
   * Stays -1 until parseOrionXML, setPersistenceType or init decides it; init only decides while
   * it is still -1.
   */
  protected int persistenceType = -1;
  /**
   * Null means the name is derived each time by getDatabaseName.
   */
  protected String databaseName;
  protected String databaseType;
  protected String columnType;
  protected int columnLength;
  /**
   * Written by TableView when this field's table is joined into another entity's select.
   */
  protected String databaseColumnAlias;
  /**
   * The parts of a composite value; null until getPropertyFields or init creates the set.
   */
  protected Set properties;
  protected PropertyDescriptor propertyDescriptor;
  protected Field fieldDescriptor;
  protected EJBRelationshipRole role;
  protected ORMapping orMapping;
  protected String ejbReferenceHome;
  protected ContainerManagedField ejbReferenceField;
  protected FieldPersistenceManager persistenceManager;
  /**
   * The class name from the mapping; getPersistenceManager instantiates it on first use.
   */
  protected String persistenceManagerClass;
  protected boolean lazyLoading;
  protected boolean oca;
  protected OneToOneOption oneToOneOption = new OneToOneOption(false);

  /**
   * How a one-to-one relation is loaded: joined into the select of the owning entity or not.
   */
  public static class OneToOneOption
  {
    private final boolean joined;

    public OneToOneOption(boolean joined)
    {
      this.joined = joined;
    }

    public boolean isJoined()
    {
      return joined;
    }
  }

  public ContainerManagedField(ContainerManagedField parent, EntityBeanDescriptor entity, String name)
  {
    this.parent = parent;
    this.entity = entity;
    this.name = name;
  }

  /**
   * From a cmp-field tag of ejb-jar.xml.
   */
  public ContainerManagedField(ContainerManagedField parent, EntityBeanDescriptor entity, Node node)
    throws InstantiationException
  {
    // The field name is read before it can be checked because this() must come first; trimming
    // waits until after the null check.
    this(parent, entity, XMLUtils.getSubnodeValue(node, "field-name"));
    description = XMLUtils.getSubnodeValue(node, "description");
    if (name == null)
      throw new InstantiationException("cmp-field without field-name in entity " + entity.getName());
    name = name.trim();
  }

  // ---------------------------------------------------------------- naming

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * The name usable in generated identifiers: letters, digits and underscores only.
   */
  public String getPureName()
  {
    StringBuffer pure = new StringBuffer();
    // Keeps only Java identifier characters, so "first-name" becomes "firstname".
    for (int i = 0; name != null && i < name.length(); i++)
      if (Character.isJavaIdentifierPart(name.charAt(i)))
        pure.append(name.charAt(i));
    return pure.toString();
  }

  /**
   * The path from the top field, separated by ':', for example "address:city".
   */
  public String getCompoundName()
  {
    return parent == null ? name : parent.getCompoundName() + ':' + name;
  }

  public EntityBeanDescriptor getEntity()
  {
    return entity;
  }

  public PrimaryKeyContext getOwner()
  {
    return entity;
  }

  // ---------------------------------------------------------------- type and storage

  public Class getType()
  {
    return type;
  }

  public int getPersistenceType()
  {
    return persistenceType;
  }

  public void setPersistenceType(int persistenceType)
  {
    this.persistenceType = persistenceType;
  }

  public void init(EJBDeploymentContext container, DatabaseSchema schema, ORNameMapper nameMapper, Class type)
    throws InstantiationException
  {
    // Passes schema and nameMapper in the order the five-argument overload expects, with no bean
    // class.
    init(container, nameMapper, schema, null, type);
  }

  /**
   * Sets the type and, when not decided yet, the persistence type; composite values get one part
   * per property or public field; simple fields get their column type from the schema.
   */
  public void init(EJBDeploymentContext container, ORNameMapper nameMapper, DatabaseSchema schema, Class ejbClass, Class type)
    throws InstantiationException
  {
    this.type = type;
    // The checks run in order: a simple schema type gives 1, an EJB interface 4, a mapping 7, 9, 5
    // or 8 by collection kind, an unmapped collection 7 or 8, a dependent class 2, and anything
    // else 1. An unmapped HashSet that is not a simple type becomes 7. Without a schema the first
    // check is skipped. This chain never yields 0 or 3.
    if (persistenceType == -1)
    {
      if (schema != null && schema.isSimpleType(type))
        persistenceType = 1;
      else if (EJBObject.class.isAssignableFrom(type) || EJBLocalObject.class.isAssignableFrom(type))
        persistenceType = 4;
      else if (orMapping != null)
        persistenceType = Set.class.isAssignableFrom(type) ? 7 : Map.class.isAssignableFrom(type) ? 9
          : (List.class.isAssignableFrom(type) || type.isArray()) ? 5 : 8;
      else if (Collection.class.isAssignableFrom(type))
        persistenceType = Set.class.isAssignableFrom(type) ? 7 : 8;
      else if (getDependent() != null)
        persistenceType = 2;
      else
        persistenceType = 1;
    }
    // A composite key with no declared parts gets one part for each public, non-static,
    // non-transient field. An existing cmp-field of the same name is reused, so key parts and
    // entity fields share one object.
    if (persistenceType == 3 && (properties == null || properties.isEmpty()))
    {
      properties = new ArraySet();
      Field[] fields = type.getFields();
      for (int i = 0; i < fields.length; i++)
      {
        int modifiers = fields[i].getModifiers();
        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers))
          continue;
        ContainerManagedField part = entity.getContainerManagedField(fields[i].getName(), entity);
        if (part == null)
          part = new ContainerManagedField(this, entity, fields[i].getName());
        part.fieldDescriptor = fields[i];
        part.init(container, schema, nameMapper, fields[i].getType());
        properties.add(part);
      }
    }
    else if (persistenceType == 3 || persistenceType == 2)
    {
      for (Iterator i = getPropertyFields().iterator(); i.hasNext(); )
      {
        ContainerManagedField part = (ContainerManagedField)i.next();
        if (part.getType() == null)
        {
          PropertyDescriptor descriptor = persistenceType == 2 ? findPropertyDescriptor(type, part.getName()) : null;
          if (descriptor != null)
          {
            part.propertyDescriptor = descriptor;
            part.init(container, schema, nameMapper, descriptor.getPropertyType());
            continue;
          }
          try
          {
            Field field = type.getField(part.getName());
            part.fieldDescriptor = field;
            part.init(container, schema, nameMapper, field.getType());
          }
          catch (NoSuchFieldException e)
          {
            throw new InstantiationException("Class " + type.getName() + " has no public field " + part.getName());
          }
        }
      }
    }
    // Only single-column fields get a type from the schema, and an explicit persistence-type set
    // earlier is kept.
    if (columnType == null && schema != null && persistenceType == 1)
      columnType = schema.getTypeName(type);
    // Resolved only when running inside an EJBContainer; the home named by an entity-ref tag is
    // kept.
    if (ejbReferenceHome == null && persistenceType == 4 && container instanceof EJBContainer)
      initializeEJBReferenceHome((EJBContainer)container);
  }

  public Set getPropertyFields()
  {
    // Never returns null, so callers iterate without checks; the set created here is kept.
    if (properties == null)
      properties = new ArraySet();
    return properties;
  }

  private static PropertyDescriptor findPropertyDescriptor(Class beanClass, String propertyName)
    throws InstantiationException
  {
    try
    {
      PropertyDescriptor[] descriptors = Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
      for (int i = 0; i < descriptors.length; i++)
        if (descriptors[i].getName().equals(propertyName))
          return descriptors[i];
    }
    catch (IntrospectionException e)
    {
      throw new InstantiationException("Error introspecting " + beanClass.getName() + ": " + e.getMessage());
    }
    return null;
  }

  public void setProperties(SortedSet properties)
  {
    this.properties = properties;
  }

  /**
   * The part named name, or null; the parts of a value type are made on first use.
   */
  public ContainerManagedField getPropertyField(String name) throws InstantiationException
  {
    // Runs init with no context. Only a type 3 value gains parts here, from its public fields. A
    // type 2 value with no parts stays empty, since init only types parts that already exist.
    if (getPropertyFields().isEmpty() && type != null && (persistenceType == 2 || persistenceType == 3))
      init(null, null, null, null, type);
    for (Iterator i = getPropertyFields().iterator(); i.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)i.next();
      if (field.getName().equals(name))
        return field;
    }
    return null;
  }

  public PropertyDescriptor getPropertyDescriptor()
  {
    return propertyDescriptor;
  }

  public void setPropertyDescriptor(PropertyDescriptor propertyDescriptor)
  {
    this.propertyDescriptor = propertyDescriptor;
  }

  public Field getFieldDescriptor()
  {
    return fieldDescriptor;
  }

  public Dependent getDependent()
  {
    // Matches the type's class name against the dependents of the entity's package; null when the
    // type, entity or package is missing.
    if (type == null || entity == null || entity.getPackage() == null)
      return null;
    for (Iterator i = entity.getPackage().getDependents().iterator(); i.hasNext(); )
    {
      Dependent dependent = (Dependent)i.next();
      if (dependent.getClassName().equals(type.getName()))
        return dependent;
    }
    return null;
  }

  /**
   * The manager that reads this field itself, made on first use from the class named by the
   * persistence-manager attribute of its mapping; null when none is named.
   */
  public FieldPersistenceManager getPersistenceManager()
  {
    if (persistenceManager == null && persistenceManagerClass != null)
    {
      try
      {
        // Loaded through the entity's class loader and built with the no-argument constructor; any
        // failure becomes an IllegalStateException, and a successful instance is reused
        // afterwards.
        persistenceManager = (FieldPersistenceManager)Class.forName(persistenceManagerClass, true, entity.getClassLoader()).getDeclaredConstructor().newInstance();
      }
      catch (Exception e)
      {
        throw new IllegalStateException("Error creating persistence-manager " + persistenceManagerClass + " of " + this + ": " + e);
      }
    }
    return persistenceManager;
  }

  public ORMapping getORMapping()
  {
    return orMapping;
  }

  // ---------------------------------------------------------------- columns

  /**
   * The column: the persistence-name, else the field name, prefixed with the parent's column for
   * parts of a bean-style value.
   */
  public String getDatabaseName()
  {
    if (databaseName != null)
      return databaseName;
    // Parts of a bean-style value are prefixed: part city of address gives "address_city", or
    // "adr_city" if address has persistence-name adr. Parts of a composite key keep their own
    // names.
    if (parent != null && parent.getPersistenceType() == 2)
      return parent.getDatabaseName() + '_' + name;
    return name;
  }

  public void setDatabaseName(String databaseName)
  {
    this.databaseName = databaseName;
  }

  public void setDatabaseType(String databaseType)
  {
    this.databaseType = databaseType;
    // A persistence-type attribute overrides the column type; null leaves the current column type.
    if (databaseType != null)
      columnType = databaseType;
  }

  /**
   * A column named after a reserved word of the database gets a trailing underscore.
   */
  public void checkName(DatabaseSchema schema)
  {
    // Only derived names are changed, so a reserved name such as "order" becomes "order_" while an
    // explicit persistence-name is kept. The check recurses into every part.
    if (databaseName == null && schema != null && schema.isReservedWord(getDatabaseName()))
      databaseName = getDatabaseName() + '_';
    for (Iterator i = getPropertyFields().iterator(); i.hasNext(); )
      ((ContainerManagedField)i.next()).checkName(schema);
  }

  public String getColumnType()
  {
    return columnType;
  }

  public void setColumnType(String columnType)
  {
    this.columnType = columnType;
  }

  public void setColumnLength(int columnLength)
  {
    this.columnLength = columnLength;
  }

  public String getDatabaseColumnAlias()
  {
    return databaseColumnAlias;
  }

  public void setDatabaseColumnAlias(String alias)
  {
    this.databaseColumnAlias = alias;
  }

  /**
   * The name the column is selected as when its table is joined: alias and column.
   */
  public String createDatabaseColumnAlias()
  {
    // The alias must be set first, or the result begins with "null"; with alias J0 and column name
    // it is "J0_name".
    return databaseColumnAlias + '_' + getDatabaseName();
  }

  // ---------------------------------------------------------------- references and relations

  public String getEJBReferenceHome()
  {
    return ejbReferenceHome;
  }

  public void setEJBReferenceHome(String ejbReferenceHome)
  {
    this.ejbReferenceHome = ejbReferenceHome;
  }

  /**
   * Finds the entity whose remote or local interface is this field's type and takes its location
   * as the referenced home; false when none is deployed.
   */
  public boolean initializeEJBReferenceHome(EJBContainer container) throws InstantiationException
  {
    if (ejbReferenceHome != null)
      return true;
    // Needs the type that init sets.
    String typeName = type.getName();
    boolean local = EJBLocalObject.class.isAssignableFrom(type);
    // The interface name goes in the local or the remote slot depending on the type. The first
    // entity bean found wins, and a key field already given by an entity-ref tag is kept.
    Collection beans = container.getBeansByInterface(null, local ? null : typeName, null, local ? typeName : null, true);
    for (Iterator i = beans.iterator(); i.hasNext(); )
    {
      Object bean = i.next();
      if (bean instanceof EntityBeanDescriptor)
      {
        EntityBeanDescriptor referenced = (EntityBeanDescriptor)bean;
        ejbReferenceHome = referenced.getLocation();
        if (ejbReferenceField == null)
          ejbReferenceField = referenced.getPrimaryKey();
        return true;
      }
    }
    return false;
  }

  /**
   * The primary key field of the referenced entity, whose columns hold the reference.
   */
  public ContainerManagedField getEJBReferenceField()
  {
    return ejbReferenceField;
  }

  public EJBRelationshipRole getEJBRelationshipRole()
  {
    return role;
  }

  public void setEJBRelationshipRole(EJBRelationshipRole role)
  {
    this.role = role;
  }

  public boolean isCMR()
  {
    return role != null;
  }

  /**
   * The role on the other side of this field's relation.
   */
  public EJBRelationshipRole getPeer()
  {
    return role == null ? null : role.getPeer();
  }

  public String getPeerName()
  {
    return role == null ? null : role.getPeer().getEJBName();
  }

  public boolean isOneToOne()
  {
    return role != null && !role.isMany() && !role.getPeer().isMany();
  }

  /**
   * This field is on the many side of a one-to-many relation.
   */
  public boolean isOneToMany_Many()
  {
    return role != null && role.isMany() && !role.getPeer().isMany();
  }

  public boolean isUniDirectional()
  {
    // True when either side of the relation has no cmr-field; the master side is the one that has
    // it, the slave side the one without.
    return role != null && (role.getRelation().unspecifiedCMRField() || role.getPeer().getRelation().unspecifiedCMRField());
  }

  public boolean isMasterInUniDirectional()
  {
    return isUniDirectional() && !role.getRelation().unspecifiedCMRField();
  }

  public boolean isSlaveInUniDirectional()
  {
    return isUniDirectional() && role.getRelation().unspecifiedCMRField();
  }

  /**
   * Made by the container for a relation side without cmr-field; the bean has no accessors.
   */
  public boolean isSynthetic()
  {
    return role != null && role.getRelation().unspecifiedCMRField();
  }

  public boolean isPersistedToAssociationTable()
  {
    // Kept in an association table only when the mapping names a table.
    return orMapping != null && orMapping.getTableName() != null;
  }

  /**
   * A relation field that is part of the entity's primary key.
   */
  public boolean isCMRPK()
  {
    ContainerManagedField key = entity.getPrimaryKey();
    // Only the key itself or its direct parts count, not parts nested deeper.
    return isCMR() && key != null && (key == this || key.getPropertyFields().contains(this));
  }

  public boolean isLazyLoading()
  {
    return lazyLoading;
  }

  public OneToOneOption getOneToOneOption()
  {
    return oneToOneOption;
  }

  public boolean isOCA()
  {
    return oca;
  }

  /**
   * Sets the flag; TableView.getFieldCount(false) leaves fields with it set out of its count.
   */
  public void isOCA(boolean oca)
  {
    this.oca = oca;
  }

  // ---------------------------------------------------------------- deployment XML

  /**
   * Parses a cmp-field-mapping tag of orion-ejb-jar.xml.
   */
  public void parseOrionXML(Node parent, EJBPackage ejbPackage) throws InstantiationException
  {
    String value = XMLUtils.getNodeAttribute(parent, "name");
    // The name attribute only fills an empty name, so the ejb-jar.xml name wins; parts created
    // with "" get their name here.
    if (value != null && (name == null || name.length() == 0))
      name = value;
    value = XMLUtils.getNodeAttribute(parent, "persistence-name");
    if (value != null)
      databaseName = value;
    value = XMLUtils.getNodeAttribute(parent, "persistence-type");
    if (value != null)
      setDatabaseType(value);
    value = XMLUtils.getNodeAttribute(parent, "lazy-loading");
    if (value != null)
      lazyLoading = XMLUtils.parseBoolean("lazy-loading", value);
    value = XMLUtils.getNodeAttribute(parent, "persistence-manager");
    if (value != null)
      persistenceManagerClass = value;
    value = XMLUtils.getNodeAttribute(parent, "one-to-one-option");
    if (value != null)
      oneToOneOption = new OneToOneOption("joined".equalsIgnoreCase(value));

    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      String nodeName = node.getNodeName();
      // Skips text and comment nodes such as #text.
      if (nodeName.startsWith("#"))
        continue;
      if (nodeName.equals("fields") || nodeName.equals("properties"))
      {
        // "fields" means a composite key (3) and "properties" a bean-style value (2). Only
        // cmp-field-mapping children become parts, appended to any parts already present.
        persistenceType = nodeName.equals("fields") ? 3 : 2;
        NodeList parts = node.getChildNodes();
        for (int p = 0; p < parts.getLength(); p++)
        {
          Node partNode = parts.item(p);
          if (!partNode.getNodeName().equals("cmp-field-mapping"))
            continue;
          ContainerManagedField part = new ContainerManagedField(this, entity, "");
          part.parseOrionXML(partNode, ejbPackage);
          getPropertyFields().add(part);
        }
      }
      else if (nodeName.equals("entity-ref"))
      {
        persistenceType = 4;
        // The home attribute names the referenced entity; a nested cmp-field-mapping describes the
        // key columns that hold the reference.
        ejbReferenceHome = XMLUtils.getNodeAttribute(node, "home");
        Node keyNode = XMLUtils.getSubnode(node, "cmp-field-mapping");
        if (keyNode != null)
        {
          ejbReferenceField = new ContainerManagedField(this, entity, "");
          ejbReferenceField.parseOrionXML(keyNode, ejbPackage);
        }
      }
      else if (nodeName.equals("list-mapping") || nodeName.equals("collection-mapping") || nodeName.equals("set-mapping"))
      {
        orMapping = new CollectionORMapping(this, node, ejbPackage);
        // A set becomes 7, a list 5 and a plain collection 8, matching the tags
        // CollectionORMapping writes back.
        persistenceType = nodeName.equals("set-mapping") ? 7 : nodeName.equals("list-mapping") ? 5 : 8;
      }
      else if (nodeName.equals("map-mapping"))
      {
        orMapping = new MapORMapping(this, node, ejbPackage);
        persistenceType = 9;
      }
      else
        throw new InstantiationException("Unknown cmp-field-mapping subtag: " + nodeName);
    }
  }

  public void writeOrionXML(PrintWriter pw, String indention)
  {
    pw.print(indention + "<cmp-field-mapping name=\"" + XMLUtils.encode(name) + "\"");
    // A derived column name is written out explicitly, so it stays fixed when the file is read
    // back.
    if (persistenceType == 1 || persistenceType == 0)
      pw.print(" persistence-name=\"" + XMLUtils.encode(getDatabaseName()) + "\"");
    if (columnType != null && (persistenceType == 1 || persistenceType == 0))
      pw.print(" persistence-type=\"" + XMLUtils.encode(columnType) + "\"");
    if (lazyLoading)
      pw.print(" lazy-loading=\"true\"");
    if (oneToOneOption.isJoined())
      pw.print(" one-to-one-option=\"joined\"");
    if (persistenceManagerClass != null)
      pw.print(" persistence-manager=\"" + XMLUtils.encode(persistenceManagerClass) + "\"");
    // Undecided fields are also written as a self-closing tag with no nested mapping.
    if (persistenceType == 1 || persistenceType == 0 || persistenceType == -1)
    {
      pw.println("/>");
      return;
    }
    pw.println(">");
    if (persistenceType == 2 || persistenceType == 3)
    {
      String tag = persistenceType == 3 ? "fields" : "properties";
      pw.println(indention + "\t<" + tag + ">");
      for (Iterator i = getPropertyFields().iterator(); i.hasNext(); )
        ((ContainerManagedField)i.next()).writeOrionXML(pw, indention + "\t\t");
      pw.println(indention + "\t</" + tag + ">");
    }
    else if (persistenceType == 4)
    {
      pw.println(indention + "\t<entity-ref" + (ejbReferenceHome == null ? "" : " home=\"" + XMLUtils.encode(ejbReferenceHome) + "\"") + ">");
      if (ejbReferenceField != null)
        ejbReferenceField.writeOrionXML(pw, indention + "\t\t");
      pw.println(indention + "\t</entity-ref>");
    }
    else if (orMapping != null)
      orMapping.writeOrionXML(pw, indention + "\t", persistenceType);
    pw.println(indention + "</cmp-field-mapping>");
  }

  public int compareTo(Object o)
  {
    // Fields with the same compound path compare equal, so a SortedSet keeps only one of them.
    return getCompoundName().compareTo(((ContainerManagedField)o).getCompoundName());
  }

  public String toString()
  {
    return "cmp-field " + getCompoundName();
  }
}
