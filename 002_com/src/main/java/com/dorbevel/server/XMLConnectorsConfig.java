/*
 * Reads a connectors configuration document into a collection of ConnectorModule objects and can
 * write that collection back out as the same kind of document. The connectors field has no
 * initializer, so the URL constructor depends on reset having set it to an empty list before
 * parseDeploymentMainNode adds to it. The collection constructor skips parsing and wraps the given
 * collection for writing only.
 */
package com.dorbevel.server;

import com.dorbevel.server.deployment.ConnectorModule;
import com.dorbevel.xml.XMLConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * An oc4j-connectors.xml file: its connector elements as ConnectorModules.
 */
public class XMLConnectorsConfig extends XMLConfig
{
  private Collection connectors;

  public XMLConnectorsConfig(URL url) throws IOException, SAXException, InstantiationException
  {
    super(url, null);
  }

  public XMLConnectorsConfig(Collection connectors)
  {
    // The cast selects the XMLConfig overload that takes a parent config, since a bare null would
    // be ambiguous.
    super((XMLConfig) null);
    this.connectors = connectors;
  }

  protected void reset()
  {
    super.reset();
    connectors = new ArrayList();
  }

  public Collection getConnectors()
  {
    return connectors;
  }

  protected void parseDeploymentMainNode(Node node) throws InstantiationException
  {
    // The name match is exact, and any other element name falls through to XMLConfig's own
    // handling.
    if (node.getNodeName().equals("connector"))
      connectors.add(new ConnectorModule(node));
    else
      super.parseDeploymentMainNode(node);
  }

  protected String getDTDPath()
  {
    return "META-INF/oc4j-connectors-9_04.dtd";
  }

  public void verifyDocumentType(String documentType) throws InstantiationException
  {
    // documentType must not be null, and any other document type aborts loading with its name in
    // the message.
    if (!documentType.equals("oc4j-connectors"))
      throw new InstantiationException(getName() + " contained a " + documentType + " file, not an oc4j-connectors file as expected");
  }

  protected void writeConfig(PrintWriter out) throws IOException
  {
    out.println("<?xml version=\"1.0\"?>");
    out.println("<oc4j-connectors>");
    // Each module writes its own element, indented one tab inside the root element.
    for (Iterator i = connectors.iterator(); i.hasNext();) ((ConnectorModule) i.next()).writeOrionXML(out, "\t");
    out.println("</oc4j-connectors>");
  }
}
