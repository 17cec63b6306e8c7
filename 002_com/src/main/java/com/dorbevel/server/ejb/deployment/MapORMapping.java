/*
 * Adds a map-key-mapping to the table mapping of a many-valued field. The base constructor passes
 * unrecognised mapping tags to parseMapping, which captures the key field here.
 */
package com.dorbevel.server.ejb.deployment;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A map field kept in its own table; each row also holds the entry's map key.
 */
public class MapORMapping extends ORMapping
{
  /**
   * Has no initializer, so the value that parseMapping stores during the super constructor is not
   * overwritten afterwards.
   */
  protected ContainerManagedField mapKeyField;

  public MapORMapping(ContainerManagedField owner, Node parent, EJBPackage ejbPackage) throws InstantiationException
  {
    super(owner, parent, ejbPackage);
  }

  protected void parseMapping(String name, ContainerManagedField field) throws InstantiationException
  {
    if (name.equals("map-key-mapping"))
      mapKeyField = field;
    else
      super.parseMapping(name, field);
  }

  public ContainerManagedField getMapKeyField()
  {
    return mapKeyField;
  }

  /**
   * The persistence type is ignored; the element is always map-mapping.
   */
  protected String getTag(int persistenceType)
  {
    return "map-mapping";
  }

  /**
   * The base writer calls this between primkey-mapping and value-mapping.
   */
  protected void writeMappings(PrintWriter pw, String indention)
  {
    if (mapKeyField != null)
    {
      pw.println(indention + "<map-key-mapping>");
      mapKeyField.writeOrionXML(pw, indention + "\t");
      pw.println(indention + "</map-key-mapping>");
    }
  }
}
