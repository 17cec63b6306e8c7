/*
 * Parses a query element from a DOM node, collecting the query-method, ejb-ql text,
 * result-type-mapping flag and description in one pass over the children. Only query-method is
 * required; the other fields stay null or false when their tags are absent.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A query tag of an EJB 2.0 entity: the finder or select method and its EJB QL.
 */
public class EJBQuery
{
  protected MethodDescriptor method;
  protected String query;
  /**
   * True only when result-type-mapping reads "Remote" in any case; a missing tag or any other text
   * leaves it false.
   */
  protected boolean resultTypeRemotes;
  protected String description;

  public EJBQuery(Node parent) throws InstantiationException
  {
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      String name = node.getNodeName();
      if (name.equals("query-method"))
        method = new MethodDescriptor(node);
      else if (name.equals("ejb-ql"))
        query = XMLUtils.getStringValue(node).trim();
      else if (name.equals("result-type-mapping"))
        resultTypeRemotes = "Remote".equalsIgnoreCase(XMLUtils.getStringValue(node).trim());
      else if (name.equals("description"))
        description = XMLUtils.getStringValue(node);
      else if (!name.startsWith("#"))
        throw new InstantiationException("Unknown query subtag: " + name);
    }
    // Checked after the loop, so the subtags may appear in any order.
    if (method == null)
      throw new InstantiationException("query tag without query-method");
  }

  public MethodDescriptor getMethod()
  {
    return method;
  }

  public String getQuery()
  {
    return query;
  }

  /**
   * Whether a select method returns remote instead of local references.
   */
  public boolean getResultTypeRemotes()
  {
    return resultTypeRemotes;
  }
}
