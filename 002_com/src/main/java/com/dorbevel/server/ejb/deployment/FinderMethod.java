package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A finder-method tag of an entity-deployment: the finder and the SQL query (a where clause, or
 * a whole statement when partial is false) that implements it.
 */
public class FinderMethod
{
  protected MethodDescriptor method;
  protected String query;
  /**
   * True when the attribute is absent, so writeOrionXML writes the attribute only for false, and
   * reading the output back gives the same value.
   */
  protected boolean partial = true;
  /**
   * Set through setEJBQuery; writeOrionXML does not write it.
   */
  protected EJBQuery ejbQuery;
  protected boolean used;

  public FinderMethod(Node parent) throws InstantiationException
  {
    // Null when the tag has no query attribute; writeOrionXML then leaves the attribute out.
    query = XMLUtils.getNodeAttribute(parent, "query");
    String value = XMLUtils.getNodeAttribute(parent, "partial");
    if (value != null)
      partial = XMLUtils.parseBoolean("partial", value);
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      // Without a method subtag, method stays null and writeOrionXML writes no method tag.
      if (node.getNodeName().equals("method"))
        method = new MethodDescriptor(node);
      else if (!node.getNodeName().startsWith("#"))
        throw new InstantiationException("Unknown finder-method subtag: " + node.getNodeName());
    }
  }

  public MethodDescriptor getMethod()
  {
    return method;
  }

  public String getQuery()
  {
    return query;
  }

  public void setEJBQuery(EJBQuery ejbQuery)
  {
    this.ejbQuery = ejbQuery;
  }

  /**
   * Whether a finder of the home was generated from this tag.
   */
  public boolean isUsed()
  {
    return used;
  }

  public void setUsed(boolean used)
  {
    this.used = used;
  }

  public void writeOrionXML(PrintWriter pw, String indention)
  {
    pw.print(indention + "<finder-method");
    if (query != null)
      pw.print(" query=\"" + XMLUtils.encode(query) + "\"");
    if (!partial)
      pw.print(" partial=\"false\"");
    pw.println(">");
    if (method != null)
      method.writeXML(pw, indention + "\t");
    pw.println(indention + "</finder-method>");
  }
}
