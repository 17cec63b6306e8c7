/*
 * Parses a container-transaction element from a DOM node into method tags plus a transaction
 * attribute code, and writes the same element back out. The constructor walks the children once.
 * It builds a MethodDescriptor for each method child and turns the trans-attribute text into an
 * index of ATTRIBUTES. writeXML uses that index to print the name again, so the array order fixes
 * the codes getTransactionType returns.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A container-transaction tag: the methods and the transaction attribute they run with.
 */
public class ContainerTransaction implements XMLizable
{
  /**
   * Attribute names by ApplicationServerTransaction TX_ code.
   */
  private static final String[] ATTRIBUTES = {null, "Required", "NotSupported", "Mandatory", "Supports", "Never", "RequiresNew"};

  /**
   * Set from the collected list at the end of the constructor, in document order; it can be empty
   * but is never null once construction succeeds.
   */
  protected MethodDescriptor[] methods;
  /**
   * Zero means not yet set; a successful constructor leaves a value from 1 to 6, so writeXML never
   * reaches the null at index 0.
   */
  protected int transactionType;
  protected String description;

  public ContainerTransaction(Node parent) throws InstantiationException
  {
    List list = new ArrayList();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      String name = node.getNodeName();
      // Children whose names start with "#", such as text and comments, are skipped; any other
      // unexpected element aborts construction.
      if (name.equals("method"))
        list.add(new MethodDescriptor(node));
      else if (name.equals("description"))
        description = XMLUtils.getStringValue(node);
      else if (name.equals("trans-attribute"))
      {
        String value = XMLUtils.getStringValue(node).trim();
        // Index 0 holds null and is skipped, and matching ignores case; "requiresnew", for
        // example, ends the loop with 6.
        for (int a = 1; a < ATTRIBUTES.length; a++)
          if (ATTRIBUTES[a].equalsIgnoreCase(value))
            transactionType = a;
        if (transactionType == 0)
          throw new InvalidEJBAssemblyException("Unknown trans-attribute: " + value, "17.4.1");
      }
      else if (!name.startsWith("#"))
        throw new InstantiationException("Unknown container-transaction subtag: " + name);
    }
    // Catches an element that has no trans-attribute child at all.
    if (transactionType == 0)
      throw new InstantiationException("container-transaction without trans-attribute");
    methods = (MethodDescriptor[])list.toArray(new MethodDescriptor[list.size()]);
  }

  public MethodDescriptor[] getMethods()
  {
    return methods;
  }

  /**
   * The ApplicationServerTransaction TX_ code of the attribute.
   */
  public int getTransactionType()
  {
    return transactionType;
  }

  public void writeXML(PrintWriter pw, String indention)
  {
    pw.println(indention + "<container-transaction>");
    if (description != null)
      pw.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
    for (int i = 0; i < methods.length; i++)
      methods[i].writeXML(pw, indention + "\t");
    // Prints the canonical spelling, so input "required" is written back as "Required".
    pw.println(indention + "\t<trans-attribute>" + ATTRIBUTES[transactionType] + "</trans-attribute>");
    pw.println(indention + "</container-transaction>");
  }
}
