/*
 * An EJB reference that also accepts a remote-ejb-name subtag. The EJBReference constructor passes
 * each child element to parseNode; this override takes remote-ejb-name and hands every other tag
 * to the base parser.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;

//extends a normal EJBReference with a remote-ejb-name subtag.

public class EJBEntityReference
  extends EJBReference
{
  public EJBEntityReference(Node node,boolean local)
    throws InstantiationException
  {
    super(node,local);
  }

  protected void parseNode(String name,Node node)
    throws java.lang.InstantiationException
  {
    if(name.equals("remote-ejb-name"))
      setRemoteEJBName(XMLUtils.getStringValue(node));
    else
      super.parseNode(name,node);

  }


  public void setRemoteEJBName(String name)
  {
    remoteEJBName=name;
  }

  public String getRemoteEJBName()
  {
    return remoteEJBName;
  }

  /**
   * This field is assigned while the superclass constructor runs; it has no initializer, so that
   * value is not overwritten when this class's fields are initialized.
   */
  private String remoteEJBName;
}
