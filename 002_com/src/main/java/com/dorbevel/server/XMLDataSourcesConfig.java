package com.dorbevel.server;

import com.dorbevel.xml.XMLConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A data-sources.xml file: its data-source elements as DataSourceConfigs.
 */
public class XMLDataSourcesConfig extends XMLConfig
{
  private List dataSources;

  public XMLDataSourcesConfig(URL url) throws IOException, SAXException, InstantiationException
  {
    super(url, null);
  }

  public XMLDataSourcesConfig(List dataSources)
  {
    super((XMLConfig) null);
    this.dataSources = dataSources;
  }

  protected void reset()
  {
    super.reset();
    dataSources = new ArrayList();
  }

  public List getDataSources()
  {
    return dataSources;
  }

  protected void parseDeploymentMainNode(Node node) throws InstantiationException
  {
    if (node.getNodeName().equals("data-source"))
      dataSources.add(new DataSourceConfig(node));
    else
      super.parseDeploymentMainNode(node);
  }

  public void verifyDocumentType(String documentType) throws InstantiationException
  {
    if (!documentType.equals("data-sources"))
      throw new InstantiationException(getName() + " contained a " + documentType + " file, not a data-sources file as expected");
  }

  protected void writeConfig(PrintWriter out) throws IOException
  {
    out.println("<?xml version=\"1.0\"?>");
    out.println("<data-sources>");
    for (Iterator i = dataSources.iterator(); i.hasNext();) ((DataSourceConfig) i.next()).writeXML(out, "\t");
    out.println("</data-sources>");
  }
}
