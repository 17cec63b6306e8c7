/*
 * Base for mappings that keep a many-valued field in a separate table; it parses the mapping
 * element and writes it back in the same layout. The constructor reads the table attribute. For
 * each child holding a cmp-field-mapping, it builds a ContainerManagedField and files it as the
 * key field, the value field or, through the overridable parseMapping, a subclass-specific field.
 * Subclasses supply the element name through getTag and extra children through writeMappings.
 * ORNameMapper can rename the table through setTableName when the requested name is taken.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.compilation.ORCompilation;
import com.dorbevel.server.ejb.database.TableNameContainer;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps a many-valued field to its own table: each row holds the owning entity's key (the key
 * field) and one value (the value field).
 */
public abstract class ORMapping implements TableNameContainer
{
  /**
   * Public and never assigned in this class, while getWrapperName dereferences it, so it must be
   * set before that call.
   */
  public ORCompilation compilation;
  /**
   * The relation role on the other side when the field is a cmr-field.
   */
  public EJBRelationshipRole peer;
  protected ContainerManagedField owner;
  protected String tableName;
  protected ContainerManagedField keyField;
  protected ContainerManagedField valueField;

  protected ORMapping(ContainerManagedField owner, Node parent, EJBPackage ejbPackage) throws InstantiationException
  {
    this.owner = owner;
    // Copied from the owner once, at construction.
    this.peer = owner.getPeer();
    tableName = XMLUtils.getNodeAttribute(parent, "table");
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      String name = node.getNodeName();
      // Children without a cmp-field-mapping subnode are skipped, text nodes included, so an
      // unknown tag lacking that subnode is ignored rather than rejected.
      Node mapping = XMLUtils.getSubnode(node, "cmp-field-mapping");
      if (mapping == null)
        continue;
      // Each mapping gets a new field with the same owner and entity and an empty name, filled
      // from the mapping subnode.
      ContainerManagedField field = new ContainerManagedField(owner, owner.getEntity(), "");
      field.parseOrionXML(mapping, ejbPackage);
      // parseMapping runs inside this constructor, so subclass overrides run before the subclass's
      // own field initializers and must not depend on them.
      if (name.equals("primkey-mapping"))
        keyField = field;
      else if (name.equals("value-mapping"))
        valueField = field;
      else
        parseMapping(name, field);
    }
  }

  /**
   * Takes a mapping tag other than primkey-mapping and value-mapping.
   */
  protected void parseMapping(String name, ContainerManagedField field) throws InstantiationException
  {
    // By default any extra mapping tag aborts construction, naming the owning field.
    throw new InstantiationException("Unknown " + owner.getName() + " mapping subtag: " + name);
  }

  public String getTableName()
  {
    return tableName;
  }

  public void setTableName(String tableName)
  {
    this.tableName = tableName;
  }

  public ContainerManagedField getKeyField()
  {
    return keyField;
  }

  public ContainerManagedField getValueField()
  {
    return valueField;
  }

  /**
   * The generated class that keeps the field's values in step with its table.
   */
  public String getWrapperName()
  {
    return compilation.getName();
  }

  protected abstract String getTag(int persistenceType);

  protected void writeMappings(PrintWriter pw, String indention)
  {
  }

  public void writeOrionXML(PrintWriter pw, String indention, int persistenceType)
  {
    String tag = getTag(persistenceType);
    // The table attribute is left out when tableName is null.
    pw.println(indention + "<" + tag + (tableName == null ? "" : " table=\"" + XMLUtils.encode(tableName) + "\"") + ">");
    if (keyField != null)
    {
      pw.println(indention + "\t<primkey-mapping>");
      keyField.writeOrionXML(pw, indention + "\t\t");
      pw.println(indention + "\t</primkey-mapping>");
    }
    // Subclass elements go between primkey-mapping and value-mapping, one tab deeper than the
    // opening tag.
    writeMappings(pw, indention + "\t");
    if (valueField != null)
    {
      pw.println(indention + "\t<value-mapping>");
      valueField.writeOrionXML(pw, indention + "\t\t");
      pw.println(indention + "\t</value-mapping>");
    }
    pw.println(indention + "</" + tag + ">");
  }
}
