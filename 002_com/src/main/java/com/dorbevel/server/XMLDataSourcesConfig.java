/*
 * Reads a data-sources document into a list of DataSourceConfig objects, including derived
 * entries, and writes it back out. A data-source whose class is DriverManagerDataSource yields up
 * to three implicit configs cloned from it: an XA one, a pooled one and a CMT one, one for each
 * location attribute it sets. Implicit configs are flagged, so writeConfig leaves them out and a
 * read followed by a write does not repeat them as explicit entries.
 */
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
    // Like the connectors config, the list field has no initializer and gets its list here before
    // any element is added.
    dataSources = new ArrayList();
  }

  public List getDataSources()
  {
    return dataSources;
  }

  protected void parseDeploymentMainNode(Node node) throws InstantiationException
  {
    if (node.getNodeName().equals("data-source"))
    {
      DataSourceConfig config = new DataSourceConfig(node);
      dataSources.add(config);
      // a DriverManagerDataSource's xa-, pooled- and ejb-location name sources built on it
      if (config.getClassName().equals("com.dorbevel.sql.DriverManagerDataSource"))
      {
        addImplicit(config, config.getXALocation(), "com.dorbevel.sql.DriverManagerXADataSource", config.getLocation(), null);
        addImplicit(config, config.getPooledLocation(), "com.dorbevel.sql.OrionPooledDataSource", config.getLocation(), null);
        // Unlike the XA and pooled entries, the EJB entry has no plain source and takes its XA
        // source from the XA location. For example, with xa-location "jdbc/xa" and ejb-location
        // "jdbc/ejb", the entry at "jdbc/ejb" gets source null and XA source "jdbc/xa".
        addImplicit(config, config.getEJBLocation(), "com.dorbevel.sql.OrionCMTDataSource", null, config.getXALocation());
      }
    }
    else
      super.parseDeploymentMainNode(node);
  }

  private void addImplicit(DataSourceConfig config, String location, String className, String source, String xaSource)
  {
    // A missing location attribute means no implicit data source of that kind.
    if (location == null)
      return;
    // The clone carries every other setting of the original, and only the fields set below differ.
    DataSourceConfig implicit = (DataSourceConfig) config.clone();
    implicit.implicit = true;
    implicit.setClassName(className);
    implicit.setLocation(location);
    implicit.setDisplayName(location);
    implicit.setSourceLocation(source);
    implicit.setXASourceLocation(xaSource);
    // The derived locations are cleared so an implicit entry names no further sources of its own.
    implicit.setXALocation(null);
    implicit.setPooledLocation(null);
    implicit.setCMTLocation(null);
    dataSources.add(implicit);
  }

  protected String getDTDPath()
  {
    return "META-INF/data-sources-9_04.dtd";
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
    for (Iterator i = dataSources.iterator(); i.hasNext();)
    {
      DataSourceConfig config = (DataSourceConfig) i.next();
      // Implicit entries are rebuilt on every read, so writing them would duplicate them on the
      // next load.
      if (!config.isImplicit())
        config.writeXML(out, "\t");
    }
    out.println("</data-sources>");
  }
}
