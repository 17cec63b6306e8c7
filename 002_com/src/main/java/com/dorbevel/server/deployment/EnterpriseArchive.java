/*
 * Holds one enterprise application's configuration: the standard descriptor content (modules,
 * security roles, icon, display name) and the runtime deployment settings (data sources,
 * connectors, libraries, commit coordinator, namespace access, user managers). The inherited
 * XMLServerConfig parsing calls back into parseMainNode for assembly elements, and into
 * parseDeploymentMainNode and parseDeploymentRootNodeValue for deployment elements; reset sets the
 * fields back first. Modules enter through addModule, which may unpack packed modules and then
 * merges with an equal existing entry through updateModule. Each data source kept in dataSources
 * is mirrored by a JDBCResource MBean in the server's MBean server, so the list and the
 * registrations are changed together. Data source, schema and namespace-access lookups fall back
 * to a parent EnterpriseArchive or XMLApplicationServerConfig when nothing is found locally.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.naming.memory.MapContext;
import com.dorbevel.security.Group;
import com.dorbevel.security.UserManagerInfo;
import com.dorbevel.server.ApplicationConfig;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.NamespaceAccessController;
import com.dorbevel.server.OC4JServer;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLConnectorsConfig;
import com.dorbevel.server.XMLDataSourcesConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.XMLUserManager;
import com.dorbevel.server.ejb.EJBContainerConfig;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.util.ConfigUtils;
import com.dorbevel.util.Describable;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NamingException;

import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;
import oracle.oc4j.admin.management.callbackinterfaces.JDBCResourceCallBackIf;
import oracle.oc4j.admin.management.mbeans.JDBCResource;
import oracle.security.jazn.spi.xml.XMLJAZNProvider;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnterpriseArchive extends XMLServerConfig
implements ApplicationConfig, Describable, EJBContainerConfig, SecurityRoleContainer
{
  /**
   * Read from the assembly descriptor's icon element; writeConfig writes it back only when set.
   */
  private IconDescriptor icon;

  /**
   * Module lists by kind. They stay null until reset replaces each with an empty ArrayList, and
   * addModule calls reset when webApplications is still null.
   */
  private Collection ejbPackages, webApplications, clients, connectors;

  /**
   * Path exactly as given in the connectors element; it is resolved against the deployment URL and
   * written back by writeOrionXML. storeConnectors fills in a default when it is null.
   */
  private String connectorsPath;

  /**
   * Stays null until the first role is added; getSecurityRoles then reports an empty list.
   */
  private List securityRoles;

  /**
   * When false, parseConnectors and parseDataSources only record their path, initDefaultSettings
   * stops after the superclass call, and postInit skips super.postInit.
   */
  private boolean parseExternalFiles = true;

  /**
   * Created on demand by getNamespaceAccessController when no namespace-access element was parsed.
   */
  private NamespaceAccessController controller;

  /**
   * Defaults to "persistence" in initDefaultSettings; init rewrites it to an instance-specific
   * directory when the server reports an instance id.
   */
  private String persistencePath;

  /**
   * True unless the root attribute is exactly "false" (case-insensitive); writeOrionXML writes the
   * attribute only when it is false.
   */
  private boolean autoCreateTables = true;

  private boolean autoDeleteTables = false;

  /**
   * Null means no local data sources. Every entry added through the methods below also gets a
   * JDBCResource MBean, unless its display name contains "jdbc/".
   */
  protected List dataSources;

  protected String dataSourcesPath;

  /**
   * Unique library path tokens, in order of first appearance, taken from library elements.
   */
  protected List libraryPaths;

  /**
   * Cache of DatabaseSchema objects keyed by the requested path. Only schemas that loaded
   * successfully are stored.
   */
  protected Map databaseSchemas;

  /**
   * Together with defaultDataSource and treatZeroAsNull, copied from a parent EnterpriseArchive in
   * reset; otherwise keeps its current value.
   */
  protected boolean prependDeploymentName;

  protected String defaultDataSource;

  protected boolean treatZeroAsNull = true;

  /**
   * Set from the commit-coordinator element. When it is not null, writeOrionXML writes the url,
   * username and password entries from properties.
   */
  protected String commitClass;

  /**
   * Created lazily by setProperty; stays null when no property has been set.
   */
  protected Properties properties;

  protected List resourceProviders;

  protected boolean seeParentDataSources = true;

  /**
   * Enabled only when XMLUtils.getBooleanNodeAttribute returns 1 for the enabled attribute.
   */
  private boolean jndiClusteringEnabled;

  /**
   * When true, postInit calls addSensitiveManager(null).
   */
  private boolean isGlobalApplication;

  private Map _extraParams;

  /**
   * Creates a parentless archive over an empty in-memory MapContext, with no URL set.
   */
  public EnterpriseArchive(String name, boolean autoUnpack)
  {
    super((XMLServerConfig)null);
    setName(name);
    setContext(new MapContext());
    this.autoUnpack = autoUnpack;
  }

  /**
   * url may be null and is then left unset; context may be null, as getArchive passes for a plain
   * .xml descriptor.
   */
  public EnterpriseArchive(String name, URL url, Context context, XMLServerConfig parent,
    boolean autoUnpack)
    throws InstantiationException
  {
    super(parent);

    setName(name);

    if (url != null)
      setURL(url);

    setContext(context);

    this.autoUnpack = autoUnpack;
  }

  /**
   * Wraps the whole byte array, from offset 0 to its length, in a MemoryArchiveContext. Unpacking
   * is turned off because nothing is on disk.
   */
  private EnterpriseArchive(String name, byte[] earData)
    throws IOException, NamingException, InstantiationException
  {
    super((XMLServerConfig)null);

    setName(name);

    MemoryArchiveContext context = new MemoryArchiveContext(null, name, earData, 0, earData.length,
      false);

    setContext(context);

    autoUnpack = false;
  }

  /**
   * Public entry point to the private byte-array constructor. earData must be non-null, since its
   * length is read.
   */
  public static EnterpriseArchive getTemporaryDeploymentArchive(String name, byte[] earData)
    throws IOException, NamingException, InstantiationException
  {
    return new EnterpriseArchive(name, earData);
  }

  /**
   * Brings every field back to its pre-parse state before a new parse or create. The JDBCResource
   * MBeans are removed before dataSources is cleared, so no registration outlives the list it
   * mirrors.
   */
  public void reset()
  {
    super.reset();

    libraryPaths = null;
    seeParentDataSources = true;
    icon = null;
    ejbPackages = new ArrayList();
    webApplications = new ArrayList();
    clients = new ArrayList();
    connectors = new ArrayList();
    securityRoles = null;
    persistencePath = null;
    autoCreateTables = true;
    autoDeleteTables = false;
    removeAllJDBCResourceMBeans();
    dataSources = null;
    dataSourcesPath = null;

    // Runs after the defaults above, so a parent archive's table, naming and data-source settings
    // override them.
    if (parent instanceof EnterpriseArchive)
    {
      EnterpriseArchive parentArchive = (EnterpriseArchive)parent;

      autoCreateTables = parentArchive.autoCreateTables;
      autoDeleteTables = parentArchive.autoDeleteTables;
      prependDeploymentName = parentArchive.prependDeploymentName;
      defaultDataSource = parentArchive.defaultDataSource;
      treatZeroAsNull = parentArchive.treatZeroAsNull;
    }
  }

  /**
   * Handles attributes of the deployment root element; unknown names are ignored. Only
   * autocreate-tables treats any value other than "false" as true. The other boolean flags need
   * exactly "true", so "yes" gives autoCreateTables true but treatZeroAsNull false.
   */
  public void parseDeploymentRootNodeValue(String name, String value)
  {
    if (name.equals("autocreate-tables"))
      autoCreateTables = (!"false".equalsIgnoreCase(value));
    else
      if (name.equals("autodelete-tables"))
        autoDeleteTables = ("true".equalsIgnoreCase(value));
    else
      if (name.equals("deployment-version"))
        deploymentVersion = value;
    else
      if (name.equals("default-data-source"))
        defaultDataSource = value;
    else
      if (name.equals("treat-zero-as-null"))
        treatZeroAsNull = ("true".equalsIgnoreCase(value));
    else
      if (name.equals("prepend-deployment-name"))
        prependDeploymentName = ("true".equalsIgnoreCase(value));
    else
      if (name.equals("see-parent-data-sources"))
        seeParentDataSources = ("true".equalsIgnoreCase(value));
    else
      if (name.equals("taskmanager-interval"))
      {
        // A value that does not parse as a long leaves taskManagerInterval unchanged.
        try
        {
          taskManagerInterval = Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
          // keep the current interval
        }
      }
  }

  public boolean prependDeploymentName()
  {
    return prependDeploymentName;
  }
  /**
   * Handles children of the assembly descriptor root. Modules are added with deployment false, so
   * they are always merged in, whether or not an archive context exists.
   */
  public void parseMainNode(Node node)
    throws InstantiationException
  {
    String name = node.getNodeName();

    if (name.equals("icon"))
      icon = new IconDescriptor(node);
    else
      if (name.equals("display-name"))
        setDisplayName(XMLUtils.getStringValue(node));
    else
      if (name.equals("description"))
        setDescription(XMLUtils.getStringValue(node));
    else
      if (name.equals("module"))
      addModule(getModule(node), false);
    else
      if (name.equals("security-role"))
      addSecurityRole(new SecurityRole(node));
    else
      super.parseMainNode(node);
  }

  /**
   * Handles children of the deployment descriptor root. Each one is offered first to the server
   * extension providers, then matched by name below, and anything unmatched goes to the
   * superclass.
   */
  public void parseDeploymentMainNode(Node node)
    throws InstantiationException
  {
    String name = node.getNodeName();

    // Node names such as "#text" and "#comment" belong to whitespace and comments, not elements.
    if (name.startsWith("#"))
      return;

    if (ApplicationServer.serverExtensionProviders != null)
    {
      // Providers are asked in array order, and the first one that returns true consumes the node.
      for (int providerNum = 0; providerNum < ApplicationServer.serverExtensionProviders.length;
          providerNum++)
      {
        if (ApplicationServer.serverExtensionProviders[providerNum].
            parseApplicationMainNode(this, node))
          return;
      }
    }

    // copy is true, so a newer data-sources file inside the archive may replace the deployed one;
    // see parseDataSources.
    if (name.equals("data-sources"))
      parseDataSources(XMLUtils.getNodeAttribute(node, "path"), true);
    else
      if (name.equals("web-module"))
      addModule(new WebModule(node), true);
    else
      if (name.equals("ejb-module"))
      addModule(new EJBModule(node), true);
    else
      if (name.equals("connector-module"))
      addModule(new ConnectorModule(node), true);
    else
      if (name.equals("connectors"))
      parseConnectors(XMLUtils.getNodeAttribute(node, "path"), true);
    else
      if (name.equals("jndi-clustering"))
      jndiClusteringEnabled =
        (1 == XMLUtils.getBooleanNodeAttribute(node, "enabled"));
    else
      if (name.equals("client-module"))
      addModule(new ClientModule(node), true);
    else
      if (name.equals("persistence"))
      persistencePath = XMLUtils.getNodeAttribute(node, "path");
    else
      if (name.equals("namespace-access"))
      controller = new NamespaceAccessController(node);
    else
      if (name.equals("commit-coordinator"))
    {
      // Each property child must carry both name and value, or parsing fails. Collected pairs go
      // into properties through setProperty.
      NodeList list = node.getChildNodes();
      if (list == null)
        throw new InstantiationException("commit coordinator is wrongly defined");

      // Every child node is read; nodes that are neither commit-class nor property are skipped.
      for (int i = 0; i < list.getLength(); i++)
      {
        Node childnode = list.item(i);
        String childname = childnode.getNodeName();
        if (childname.equals("commit-class"))
          commitClass = XMLUtils.getNodeAttribute(childnode, "class");
        else
          if (childname.equals("property"))
        {
          String propertyName = XMLUtils.getNodeAttribute(childnode, "name");
          String propertyValue = XMLUtils.getNodeAttribute(childnode, "value");
          if (propertyName == null)
            throw new InstantiationException(
              "commit-coordinator tag in server.xml with missing name attribute");
          if (propertyValue == null)
            throw new InstantiationException(
              "commit-coordinator tag in server.xml with missing value attribute");
          setProperty(propertyName, propertyValue);
        }
      }
    }
    else
      if (name.equals("security-role-mapping"))
    {
      // A mapping with no name attribute is ignored. A mapping for a role already declared in the
      // assembly descriptor is merged into that role; otherwise a new role is created and added.
      String roleName = XMLUtils.getNodeAttribute(node, "name");
      if (roleName != null)
      {
        SecurityRole role = getSecurityRole(roleName);
        if (role == null)
        {
          role = new SecurityRole(roleName);
          role.parseOrionXML(node);
          addSecurityRole(role);
        }
        else
        {
          role.parseOrionXML(node);
        }
      }
    }
    else
      if (name.equals("library"))
    {
      // The path attribute may hold several paths separated by ';', newline, carriage return or
      // tab. "lib/a.jar;lib/b.jar;lib/a.jar" adds two entries, because a repeat is skipped.
      if (libraryPaths == null)
        libraryPaths = new ArrayList();

      StringTokenizer tokenizer = new StringTokenizer(XMLUtils.getNodeAttribute(node, "path"),
        ";\n\r\t");

      while (tokenizer.hasMoreElements())
      {
        Object nextToken = tokenizer.nextElement();
        if (!libraryPaths.contains(nextToken))
        {
          libraryPaths.add(nextToken);
        }
      }
    }
    else
      if (name.equals("resource-provider"))
    {
      addResourceProvider(new ResourceProviderDescriptor(node));
    }
    else
      super.parseDeploymentMainNode(node);
  }

  /**
   * Accepts either root element name, ignoring case, so one class reads both descriptor kinds.
   */
  public void verifyDocumentType(String name)
    throws InstantiationException
  {
    if (!name.equalsIgnoreCase("application") && !name.equalsIgnoreCase("orion-application"))
      throw new InstantiationException("Document-type of application expected (not " + name + ")");
  }

  /**
   * inDeploymentMode is inherited; it selects which of the two descriptor DTDs applies.
   */
  public String getDTDPath()
  {
    if (inDeploymentMode)
      return "META-INF/orion-application-9_04.dtd";
    else
      return "META-INF/application_1_3.dtd";
  }

  /**
   * Writes the assembly descriptor. Elements follow in this order: display name, description,
   * icon, then EJB, web, client and connector modules, then security roles.
   */
  public void writeConfig(PrintWriter out)
    throws IOException
  {
    out.println("<?xml version=\"1.0\"?>");
    out.println(
      "<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN\" \"http://java.sun.com/dtd/application_1_3.dtd\">");
    out.println();

    out.println("<application>");

    if (getDisplayName() == null)
      setDisplayName(getName());

    out.println("\t<display-name>" + XMLUtils.encode(getDisplayName()) + "</display-name>");

    if (getDescription() != null)
      out.println("\t<description>" + XMLUtils.encode(getDescription()) + "</description>");

    if (icon != null)
    {
      icon.writeXML(out, "\t");
    }
    if (ejbPackages != null)
    {
      XMLUtils.writeAll(ejbPackages, out, "\t");
    }
    if (webApplications != null)
    {
      XMLUtils.writeAll(webApplications, out, "\t");
    }
    if (clients != null)
    {
      XMLUtils.writeAll(clients, out, "\t");
    }
    if (connectors != null)
    {
      XMLUtils.writeAll(connectors, out, "\t");
    }
    if (securityRoles != null)
    {
      XMLUtils.writeAll(securityRoles, out, "\t");
    }
    out.println("</application>");
  }

  /**
   * Writes the XML prolog and doctype, then the deployment descriptor body with no indentation.
   */
  public void writeOrionConfig(PrintWriter out)
    throws IOException
  {
    out.println("<?xml version=\"1.0\"?>");
    out.println(
      "<!DOCTYPE orion-application PUBLIC \"-//ORACLE//DTD OC4J Application runtime 9.04//EN\" \"http://xmlns.oracle.com/ias/dtds/orion-application-9_04.dtd\">");
    out.println();

    writeOrionXML(out, "");
  }

  /**
   * Writes the deployment descriptor body. Boolean root attributes are written only when they
   * differ from their defaults, and child elements follow the order below.
   */
  public void writeOrionXML(PrintWriter out, String indention)
    throws IOException
  {
    out.print(indention + "<orion-application deployment-version=\""
      + XMLUtils.encode("10.1.2.0.2") + "\"");

    if (!autoCreateTables)
      // Only write non-default value
      out.print(" autocreate-tables=\"false\"");

    if (autoDeleteTables)
      // Only write non-default value
      out.print(" autodelete-tables=\"true\"");

    if (getTaskManagerInterval() > 0)
      out.println(" taskmanager-interval=\"" + getTaskManagerInterval() + "\"");

    if (defaultDataSource != null)
      out.print(" default-data-source=\"" + XMLUtils.encode(defaultDataSource) + "\"");

    // treatZeroAsNull is written only when false. When the file is read back, a missing attribute
    // is not parsed, so the field keeps its reset or inherited value.
    if (!treatZeroAsNull)
      out.print(" treat-zero-as-null=\"false\"");

    if (!seeParentDataSources)
      // Only write non-default value
      out.print(" see-parent-data-sources=\"false\"");

    out.println(">");

    writeModules(out, indention + "\t", ejbPackages);
    writeModules(out, indention + "\t", webApplications);
    writeModules(out, indention + "\t", clients);

    // Only the url, username and password entries are written, so other commit-coordinator
    // properties are not saved.
    if (commitClass != null)
    {
      out.println(indention + "\t<commit-coordinator>");
      out.println(indention + "\t<commit-class class=\"" + commitClass + "\" />");
      out.println(indention + "\t<property name=\"url\"");
      out.println(indention + "\tvalue=" + "\"" + properties.getProperty("url") + "\" />");
      out.println(indention + "\t<property name=\"username\"");
      out.println(indention + "\tvalue=" + "\"" + properties.getProperty("username") + "\" />");
      out.println(indention + "\t<property name=\"password\"");
      out.println(indention + "\tvalue=" + "\"" + properties.getProperty("password") + "\" />");
      out.println(indention + "\t</commit-coordinator>");
    }

    // Each role writes its own mapping element; roles with no mapping data are left to
    // SecurityRole.writeOrionXML.
    if (securityRoles != null)
    {
      for (int i = 0; i < securityRoles.size(); i++)
      {
        ((SecurityRole)securityRoles.get(i)).writeOrionXML(out, indention + "\t");
      }
    }

    if (persistencePath != null)
    {
      out.println(indention + "\t<persistence path=\"" + persistencePath + "\" />");
    }

    // Each stored token is written as its own library element, so paths that were parsed from one
    // element come back as several.
    if (libraryPaths != null)
    {
      for (int i = 0; i < libraryPaths.size(); i++)
        out.println(indention + "\t<library path=\"" + XMLUtils.encode((String)libraryPaths.get(i))
          + "\" />");
    }

    super.writeElements(out, "\t");

    if (dataSourcesPath != null)
    {
      out.println(indention + "\t<data-sources path=\"" + XMLUtils.encode(dataSourcesPath)
        + "\" />");
    }

    if (connectorsPath != null)
    {
      out.println(indention + "\t<connectors path=\"" + XMLUtils.encode(connectorsPath) + "\" />");
    }

    if (resourceProviders != null)
    {
      XMLUtils.writeAll(resourceProviders, out, indention + "\t");
    }

    // getNamespaceAccessController creates a controller when none exists, so this element is
    // written on every call.
    getNamespaceAccessController().writeXML(out, indention + "\t");

    // Providers may append their own elements after the built-in ones, in array order.
    if (ApplicationServer.serverExtensionProviders != null)
    {
      for (int providerNum = 0; providerNum < ApplicationServer.serverExtensionProviders.length;
          providerNum++)
      {
        ApplicationServer.serverExtensionProviders[providerNum].writeApplicationMainNodes(
          this, out, indention + "\t");
      }
    }

    if (jndiClusteringEnabled)
    {
      out.println(indention + "\t<jndi-clustering enabled=\"true\" />");
    }

    out.println(indention + "</orion-application>");
  }

  /**
   * Falls back to a fixed label, so callers never receive null.
   */
  public String getDisplayName()
  {
    String name = super.getDisplayName();
    if (name != null)
      return name;

    return "Generic Enterprise Archive";
  }

  /**
   * Picks the context from the URL's file suffix. "app.xml" gets no context and is a descriptor
   * only; "app.ear" gets the archive context from ContextUtils; any other name, such as an
   * exploded directory, gets a ContentFileContext on that file. url must be non-null.
   */
  public static EnterpriseArchive getArchive(String name, URL url, XMLServerConfig parent,
    boolean autoUnpack)
    throws IOException, InstantiationException
  {
    if (url.getFile().endsWith(".xml"))
    {
      return new EnterpriseArchive(name, url, null, parent, autoUnpack);
    }
    else
      if (url.getFile().endsWith(".ear"))
    {
      return new EnterpriseArchive(name, url, ContextUtils.getContext(url, true), parent,
        autoUnpack);
    }
    else
    {
      return new EnterpriseArchive(name, url,
        new ContentFileContext(new java.io.File(url.getFile()), null), parent, autoUnpack);
    }
  }

  /**
   * Duplicates are not checked; the same role object may be added twice.
   */
  public void addSecurityRole(SecurityRole role)
  {
    if (securityRoles == null)
      securityRoles = new ArrayList();

    securityRoles.add(role);
  }

  /**
   * Adds or replaces a module in the list for its type. When deployment is true and the archive
   * has a context, modules not already listed are dropped. Packed modules may be unpacked next to
   * the archive when autoUnpack is set and a URL is known.
   */
  public void addModule(Module module, boolean deployment)
  {
    // reset is what creates the module lists. It also clears roles, data sources and flags, so it
    // runs only while webApplications has never been initialised.
    if (webApplications == null)
      reset();

    if (module instanceof WebModule)
    {
      WebModule webModule = (WebModule)module;

      // Module equality comes from Module.equals; an unknown web module is dropped here without
      // any event.
      if (deployment && !webApplications.contains(webModule) &&
        (getContext() != null))
        return;

      // Unpacking needs a base URL to resolve against. The unpacked path is the module path
      // without its extension, so "shop.war" becomes "shop". On an IOException the message is
      // printed and the module is kept as packed.
      if (getURL() != null && webModule.getPath().endsWith(".war") && autoUnpack)
      {
        try
        {
          ApplicationServer.autoUnpack(ConfigUtils.getURL(getURL(), webModule.getPath()), true,
            logger);
          webModule.setUnpackedPath(webModule.getPath().substring(0,
            webModule.getPath().lastIndexOf('.')));
        }
        catch (java.io.IOException e)
        {
          System.err.println("Error unpacking web-app: " + e.getMessage());
        }
      }

      updateModule(webApplications, module);
    }
    else
      if (module instanceof ConnectorModule)
    {
      ConnectorModule connectorModule = (ConnectorModule)module;

      if (deployment && !connectors.contains(connectorModule) &&
        (getContext() != null))
        return;

      if (getURL() != null && connectorModule.getPath().endsWith(".rar") && autoUnpack)
      {
        try
        {
          // Without an archive context, the connector is unpacked under the server's connector
          // directory. With directory "/conn", name "ra" and path "ra.rar", it unpacks
          // "/conn/ra/ra.rar" and the unpacked path becomes "/conn/ra/ra".
          if (getContext() == null)
          {
            // No archive context: unpack below the server's connector directory
            String connectorDirectory = null;

            if (parent instanceof XMLApplicationServerConfig)
              connectorDirectory = ((XMLApplicationServerConfig)parent).getConnectorDirectory()
                + java.io.File.separator + connectorModule.getName() + java.io.File.separator;

            ApplicationServer.autoUnpack(ConfigUtils.getURL(getURL(), connectorDirectory
              + connectorModule.getPath()), true, logger);
            connectorModule.setUnpackedPath(connectorDirectory + connectorModule.getPath()
              .substring(0, connectorModule.getPath().lastIndexOf('.')));
          }
          else
          {
            // With an archive context, the path is used relative to the archive URL, as for web
            // modules.
            ApplicationServer.autoUnpack(ConfigUtils.getURL(getURL(), connectorModule.getPath()),
              true, logger);
            connectorModule.setUnpackedPath(connectorModule.getPath().substring(0, connectorModule
              .getPath().lastIndexOf('.')));
          }
        }
        catch (java.io.IOException e)
        {
          System.err.println("Error unpacking connector: " + e.getMessage());
        }
      }

      updateModule(connectors, module);
    }
    else
      if (module instanceof EJBModule)
    {
      // EJB modules are never unpacked; only the same drop rule as the other kinds applies.
      if (deployment && (getContext() != null) && !ejbPackages.contains(module))
        return;

      updateModule(ejbPackages, module);
    }
    else
      if (module instanceof ClientModule)
    {
      if (deployment && (getContext() != null) && !clients.contains(module))
        return;

      ClientModule clientModule = (ClientModule)module;

      // Client modules are unpacked only when they end in ".jar"; "client.jar" gets the unpacked
      // path "client".
      if (getURL() != null && clientModule.getPath().endsWith(".jar") && autoUnpack)
      {
        try
        {
          ApplicationServer.autoUnpack(ConfigUtils.getURL(getURL(), clientModule.getPath()), true,
            logger);
          clientModule.setUnpackedPath(clientModule.getPath().substring(0, clientModule.getPath()
            .lastIndexOf('.')));
        }
        catch (java.io.IOException e)
        {
          System.err.println("Error unpacking app-client: " + e.getMessage());
        }
      }

      updateModule(clients, module);
    }

    // Fires for every module that got past the early returns, including a module of none of the
    // four types, which is stored nowhere.
    firePropertyChangeEvent("modules", null, module);
  }

  /**
   * Keeps one entry per equal module, and the new object wins. If the old entry had an alternate
   * descriptor and the new one has none, the old one is carried over; a web module always takes
   * the old entry's context root. remove then add moves the module to the end; with no equal entry
   * it is simply appended.
   */
  private void updateModule(Collection modules, Module module)
  {
    Iterator iter = modules.iterator();
    while (iter.hasNext())
    {
      Module next = (Module)iter.next();
      if (!next.equals(module))
        continue;

      if (next.getAltDD() != null && module.getAltDD() == null)
        module.setAltDD(next.getAltDD());

      if (module instanceof WebModule)
        ((WebModule)module).setContextRoot(((WebModule)next).getContextRoot());

      break;
    }

    modules.remove(module);
    modules.add(module);
  }

  /**
   * null and paths starting with the file separator are returned unchanged. Other paths are
   * appended to the archive URL's file part with no separator added, so "/apps/shop/" plus
   * "alt/app.xml" gives "/apps/shop/alt/app.xml".
   */
  public String absoluteAltDD(String relPath)
  {
    if (relPath == null)
      return relPath;
    if (relPath.startsWith(java.io.File.separator))
      return relPath;

    String res = getURL().getFile() + relPath;

    return res;
  }

  public void removeModule(int pos)
  {
  }

  /**
   * True only for exactly one connector and no web, EJB or client modules; an archive with two
   * connectors and nothing else gives false.
   */
  public boolean isRAROnly()
  {
    return ((webApplications == null || webApplications.isEmpty()) &&
      (ejbPackages == null || ejbPackages.isEmpty()) &&
      (clients == null || clients.isEmpty()) &&
      connectors != null && connectors.size() == 1);
  }

  /**
   * Returns the internal collection itself, not a copy; it is null before the first reset.
   */
  public Collection getWebApplications()
  {
    return webApplications;
  }

  public Collection getEJBPackages()
  {
    return ejbPackages;
  }

  public Collection getClients()
  {
    return clients;
  }

  public Collection getConnectorArchives()
  {
    return connectors;
  }

  /**
   * Decides by which child element is present: web, then ejb, then connector. Anything else, such
   * as a java element, becomes a ClientModule.
   */
  public static Module getModule(Node parent)
    throws InstantiationException
  {
    if (XMLUtils.getSubnode(parent, "web") != null)
      return new WebModule(parent);
    else
      if (XMLUtils.getSubnode(parent, "ejb") != null)
      return new EJBModule(parent);
    else
      if (XMLUtils.getSubnode(parent, "connector") != null)
      return new ConnectorModule(parent);
    else
      return new ClientModule(parent);
  }

  public String toString()
  {
    return getName();
  }

  /**
   * Returns the first web module with this exact name, or null. webApplications must have been
   * created by reset.
   */
  public WebModule getWebApplication(String name)
  {
    for (Iterator i = webApplications.iterator(); i.hasNext();)
    {
      WebModule module = (WebModule)i.next();
      if (module.getName().equals(name))
        return module;
    }
    return null;
  }

  /**
   * A null collection writes nothing; each module writes its own deployment element.
   */
  public static void writeModules(PrintWriter out, String indention, Collection modules)
  {
    if (modules != null)
    {
      for (Iterator i = modules.iterator(); i.hasNext();)
      {
        Module module = (Module)i.next();
        module.writeOrionXML(out, indention);
      }
    }
  }

  public EJBContainerConfig getEJBContainerConfig()
  {
    return this;
  }

  /**
   * Returns null both when no persistence path is set and when it cannot be resolved against the
   * deployment URL.
   */
  public URL getPersistenceURL()
  {
    try
    {
      if (persistencePath == null)
        return null;

      return ConfigUtils.getURL(getDeploymentURL(), persistencePath);
    }
    catch (java.io.IOException e)
    {
      return null;
    }
  }

  /**
   * Archives with different names are never equal; with equal names, the superclass decides.
   */
  public boolean equals(Object other)
  {
    if (!(other instanceof EnterpriseArchive))
      return false;

    if (!((EnterpriseArchive)other).getName().equals(getName()))
      return false;

    return super.equals(other);
  }

  /**
   * Returns the live list when roles exist, so changes made by the caller change this archive.
   */
  public List getSecurityRoles()
  {
    if (securityRoles == null)
      return Collections.EMPTY_LIST;

    return securityRoles;
  }

  /**
   * Linear search by exact role name; returns the first match or null.
   */
  public SecurityRole getSecurityRole(String name)
  {
    if (securityRoles == null)
      return null;

    for (int i = 0; i < securityRoles.size(); i++)
    {
      if (((SecurityRole)securityRoles.get(i)).getName().equals(name))
      {
        return (SecurityRole)securityRoles.get(i);
      }
    }
    return null;
  }

  /**
   * Builds the client archive's context. It is looked up inside this archive's context when one
   * exists; otherwise it is opened from the file system relative to the archive URL.
   */
  public ApplicationClientArchive getClientArchive(String path, ClassLoader parentLoader)
    throws InstantiationException, IOException
  {
    Context context = null;

    Context parent = getContext();

    if (parent != null)
    {
      // A FileContext is turned back into a URL and the path is resolved against it. Other
      // contexts are searched as subcontexts, and a NamingException there falls through to the
      // file-system branch.
      if (parent instanceof FileContext)
        context = ContextUtils.getContext(ConfigUtils.getURL(ContextUtils.getURL(parent, false),
          path), false);
      else
        try
        {
          context = ContextUtils.getContext(parent, path, false);
        }
      catch (NamingException f)
      {
        context = null;
      }
    }

    if (context == null)
    {
      // A ".jar" path is opened as an archive and anything else as a directory, both relative to
      // getURL.
      if (path.endsWith(".jar"))
      {
        context = new com.dorbevel.naming.archive.ContentArchiveContext(new java.io.File(
          ConfigUtils.getURL(getURL(), path).getFile()), false);
      }
      else
        context = new ContentFileContext(new java.io.File(ConfigUtils.getURL(getURL(),
          path).getFile()), null);
    }

    ApplicationClientArchive arch = new ApplicationClientArchive(path, context, parentLoader);

    // The client archive gets this archive's mail sessions, so clients see the same sessions.
    if (getAllMailSessions() != null)
      arch.setMailSessions(getAllMailSessions());

    return arch;
  }

  /**
   * Creates a fresh configuration: defaults first, then location and context, then the files are
   * written with store before initLastModifieds is called.
   */
  public void create(java.net.URL url, Context context)
    throws IOException, InstantiationException
  {
    reset();

    setURL(url);
    setContext(context);

    store();
    initLastModifieds();
  }

  /**
   * Does nothing when user managers are already configured. Otherwise it either relies on the
   * top-level archive's managers, or adds a principals file manager and, unless the top-level
   * manager is XML-based, an XML JAZN manager with a skeleton data file.
   */
  protected void generateDefaultUserManagerSettings()
    throws InstantiationException
  {
    if (!getUserManagers().isEmpty())
      return;

    boolean generatePrincipalsOnly = false;

    // If the global archive has user-managers, use them.
    if (parent != null && parent instanceof EnterpriseArchive)
    {
      XMLServerConfig myParent = (XMLServerConfig)parent;
      EnterpriseArchive globalEnterpriseArchive = null;
      // myParent starts as an EnterpriseArchive and only ever moves to an EnterpriseArchive, so
      // the cast at the end cannot fail. The loop stops at the highest archive ancestor: for
      // application → global archive → server config, that is the global archive.
      while (globalEnterpriseArchive == null)
      {
        if (myParent.getParent() != null && myParent.getParent() instanceof EnterpriseArchive)
        {
          // keep going up
          myParent = myParent.getParent();
        }
        else
        {
          // we found the top~ish
          globalEnterpriseArchive = (EnterpriseArchive)myParent;
        }
      }

      if (!globalEnterpriseArchive.getUserManagers().isEmpty())
      {
        Iterator infos = globalEnterpriseArchive.getUserManagers().iterator();
        while (infos.hasNext())
        {
          UserManagerInfo info = (UserManagerInfo)infos.next();
          // A single manager reporting isUser is enough for this archive to inherit the top-level
          // managers and add none of its own.
          if (info.isUser())
            // we have a usermanager, so use inheritance.
            return;
        }
      }

      // check if the global manager is a file-based user manager
      generatePrincipalsOnly = globalEnterpriseArchive.getUserManager() instanceof XMLUserManager;
    }

    try
    {
      // Any failure while adding principals.xml is swallowed, so a missing or bad principals file
      // does not stop the JAZN step below.
      UserManagerInfo info = addPrincipals("principals.xml");
      URL url = ConfigUtils.getURL(getDeploymentURL(), "principals.xml");
      info.setProperty("createURL", url.toString()); // Don't ask whether it exists
    }
    catch (Throwable t)
    {
    }

    if (generatePrincipalsOnly)
      return;

    UserManagerInfo info = new UserManagerInfo();
    info.setJazn();

    // The JAZN manager reads its XML data from jazn-data.xml, located through the deployment URL
    // stored alongside.
    Properties jaznProperties = new Properties();
    jaznProperties.setProperty(oracle.security.jazn.util.Env.PROVIDER_TYPE,
      oracle.security.jazn.util.Env.PROVIDER_TYPE_XML);
    jaznProperties.setProperty(oracle.security.jazn.util.Env.PROP_LOCATION,
      "jazn-data.xml");
    jaznProperties.setProperty("deployment.url", getDeploymentURL().toString());

    // Copy over all properties
    Iterator iter = jaznProperties.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry entry = (Map.Entry)iter.next();
      info.setProperty((String)entry.getKey(), (String)entry.getValue());
    }

    addUserManager(info);

    {
      java.io.OutputStream out = null;
      PrintWriter writer = null;
      try
      {
        URL url = ConfigUtils.getURL(getDeploymentURL(), "jazn-data.xml");
        java.io.File file = new java.io.File(url.getFile());
        // An existing jazn-data.xml is never overwritten; a new file is written in the document
        // encoding.
        if (!file.exists())
        {
          // No jazn-data.xml yet: write a skeleton file
          out = new java.io.FileOutputStream(file);

          writer = new PrintWriter(new java.io.OutputStreamWriter(out, getDocumentEncoding()));
          XMLJAZNProvider.writeSkeletonXML(0, writer);
        }
      }
      catch (Exception e)
      {
        // ignored, the skeleton file is optional
      }
      finally
      {
        // Closing the writer also closes out. The extra close of out is there for when the writer
        // was never built, and its errors are ignored.
        if (writer != null)
          writer.close();
        if (out != null)
        {
          try
          {
            out.close();
          }
          catch (Exception e2)
          {
          }
        }
      }
    }
  }

  /**
   * Fills in defaults after parsing: persistence path, application log, default user managers, and
   * group mappings for unmapped roles. It stops after the superclass call when external files are
   * not parsed.
   */
  public void initDefaultSettings()
    throws InstantiationException
  {
    super.initDefaultSettings();

    if (!parseExternalFiles)
      return;

    if (persistencePath == null)
    {
      persistencePath = "persistence";
    }

    // When no log path is configured, "application.log" under the deployment location is opened
    // for appending, with the name made instance-specific through getInstancePath. An IOException
    // here fails initialisation.
    if (logPaths == null || logPaths.isEmpty())
    {
      logPaths = new ArrayList();

      logPaths.add("application.log");

      if (logger == null)
      {
        logger = new com.dorbevel.util.CollectionLogger();
        logger.setLogTimestamp(logTimestamp);
      }

      try
      {
        URL url = deriveUrlPath("application.log");

        String name = com.dorbevel.io.IOUtils.getInstancePath(url.getFile(), OC4JServer
          .getInstanceId(), true);

        com.dorbevel.io.OutputStreamLogger urlLogger = new com.dorbevel.io.OutputStreamLogger(
          new FileOutputStream(name, true));

        logger.addLogger(urlLogger);
      }
      catch (IOException e)
      {
        throw new InstantiationException(
          "Error creating the application log at application.log: " + e.getMessage());
      }
    }

    // Default user managers are generated only for archives with a separate deployment context or
    // their own archive context.
    if (isSeparateDeploymentContext() || getContext() != null)
      generateDefaultUserManagerSettings();

    if (securityRoles != null)
    {
      Iterator iterator = securityRoles.iterator();
      while (iterator.hasNext())
      {
        SecurityRole role = (SecurityRole)iterator.next();
        // A role with no users and no groups is mapped to the group of the same name, if the user
        // manager has one; role "admin" picks up group "admin" this way.
        if (role.getUsers().isEmpty() &&
          role.getGroups().isEmpty() &&
          getUserManager() != null)
        {
          Group group = getUserManager().getGroup(role.getName());
          if (group != null)
            role.addGroup(role.getName());
        }
      }
    }
  }

  /**
   * generateDefaultUserManagerSettings may already have run in initDefaultSettings. It returns at
   * once if that run added a user manager.
   */
  protected void postInit()
    throws InstantiationException
  {
    if (isSeparateDeploymentContext() || getContext() != null)
    {
      generateDefaultUserManagerSettings();
    }

    if (isGlobalApplication)
    {
      addSensitiveManager(null);
    }

    if (parseExternalFiles)
      super.postInit();
  }

  /**
   * Created once. A child archive takes its read and write maps from the parent archive's
   * controller, which is itself created on demand.
   */
  public NamespaceAccessController getNamespaceAccessController()
  {
    if (controller == null)
    {
      controller = new NamespaceAccessController();
      if (parent instanceof EnterpriseArchive)
      {
        controller.setReadMap(((EnterpriseArchive)parent).getNamespaceAccessController()
          .getReadMap());
        controller.setWriteMap(((EnterpriseArchive)parent).getNamespaceAccessController()
          .getWriteMap());
      }
    }
    return controller;
  }

  public boolean getAutoCreateTables()
  {
    return autoCreateTables;
  }

  public void setAutoCreateTables(boolean create)
  {
    autoCreateTables = create;
  }

  public void setAutoDeleteTables(boolean delete)
  {
    autoDeleteTables = delete;
  }

  public boolean getAutoDeleteTables()
  {
    return autoDeleteTables;
  }

  /**
   * Always false for this class.
   */
  public boolean isDevelopment()
  {
    return false;
  }

  public String getDefaultDeploymentSubname()
  {
    return "META-INF";
  }

  public String getAssemblyDescriptorPath()
  {
    return "META-INF/application.xml";
  }

  /**
   * Relative to the deployment location, unlike the assembly descriptor, which sits under META-INF
   * in the archive.
   */
  public String getDeploymentDescriptorPath()
  {
    return "orion-application.xml";
  }

  /**
   * Never null; an unset list is reported as the shared immutable empty list.
   */
  public List getDataSourceConfigs()
  {
    if (dataSources == null)
      return Collections.EMPTY_LIST;

    return dataSources;
  }

  public synchronized String getCommitClass()
  {
    return commitClass;
  }

  /**
   * Records the path even when external files are not parsed, so writeOrionXML can write it back.
   * The copy argument is not used here.
   */
  public void parseConnectors(String path, boolean copy)
    throws InstantiationException
  {
    if (path == null)
      throw new InstantiationException("Missing path attribute in <connectors> tag");

    URL url = null;

    try
    {
      connectorsPath = path;

      if (!parseExternalFiles)
        return;

      // The file is tried first relative to the deployment URL; on an IOException it is retried
      // under META-INF of the archive URL, and a second failure goes to the catch below.
      url = ConfigUtils.getURL(getDeploymentURL(), path);

      XMLConnectorsConfig connectorsConfig = null;
      try
      {
        connectorsConfig = new XMLConnectorsConfig(url);
      }
      catch (java.io.IOException e)
      {
        // Couldn't find at normal location; try META-INF
        URL tempUrl = ConfigUtils.getURL(getURL(), getDefaultDeploymentSubname());
        url = ConfigUtils.getURL(tempUrl, path);
        connectorsConfig = new XMLConnectorsConfig(url);
      }

      // Connectors are added with deployment true, so with an archive context only connectors
      // already listed by the assembly descriptor are kept.
      Iterator iter = connectorsConfig.getConnectors().iterator();
      while (iter.hasNext())
      {
        addModule((ConnectorModule)iter.next(), true);
      }
    }
    catch (InstantiationException e)
    {
      throw new InstantiationException("Error parsing connectors config at " + url + ": "
        + e.getMessage());
    }
    catch (java.net.MalformedURLException e)
    {
      throw new InstantiationException("Invalid URL: " + path);
    }
    catch (org.xml.sax.SAXException e)
    {
      throw new InstantiationException("Error parsing " + path + ": " + e.getMessage());
    }
    catch (java.io.IOException e)
    {
      throw new InstantiationException("Could not read connectors file" + (url == null ? ""
        : (" at " + url)) + ": " + path);
    }
  }

  /**
   * Loads the data-sources file and registers an MBean for each data source. With copy set and a
   * separate deployment context, an archive copy of the file that is newer than the deployed one
   * is written over it first.
   */
  public void parseDataSources(String path, boolean copy)
    throws InstantiationException
  {
    if (path == null)
      throw new InstantiationException("Missing path attribute in <data-sources> tag");

    URL url = null;

    try
    {
      dataSourcesPath = path;

      if (!parseExternalFiles)
        return;

      url = ConfigUtils.getURL(getDeploymentURL(), path);

      // Applies only when the deployment context differs from the archive context and the archive
      // has a context.
      if (copy && (getDeploymentContext() != getContext()) && (getContext() != null))
      {
        /* copy the archive's data-sources file over the deployed one when it is newer */
        long deplTime = 0;
        long copyTime = 0;

        // copyTime is the deployed file's time and deplTime is the time of the archive's META-INF
        // entry. Deployed at 100 and archive at 200 means the archive copy is written out and
        // parsed.
        if (getDeploymentContext() instanceof LastModifiedContainer)
          copyTime = getLastModified((LastModifiedContainer)getDeploymentContext(), path);

        if (getContext() instanceof LastModifiedContainer)
          deplTime = getLastModified((LastModifiedContainer)getContext(), getDefaultDeploymentSubname() +
            "/" + path);

        if (deplTime > copyTime)
          try
        {
          byte[] data = (byte[])getContext().lookup(getDefaultDeploymentSubname() + "/" + path);

          IOUtils.writeContent(url, data);
          // Parsing again with copy false loads the file just written without another comparison,
          // so this cannot recurse further.
          parseDataSources(path, false);
          return;
        }
        catch (NamingException ne)
        {
          // ignore
        }
      }


      // A NamingException while copying ends up here too, so the existing deployed file is parsed
      // instead.
      try
      {
        XMLDataSourcesConfig config = new XMLDataSourcesConfig(url);
        dataSources = config.getDataSources();
        Iterator iter = dataSources.iterator();
        while (iter.hasNext())
        {
          DataSourceConfig dsc = (DataSourceConfig)iter.next();
          addJDBCResourceMBean(dsc, dsc.getDisplayName());
        }   // while
      }
      catch (InstantiationException e)
      {
        throw new InstantiationException("Error parsing data-sources config at " + url + ": "
          + e.getMessage());
      }
    }
    catch (java.net.MalformedURLException e)
    {
      throw new InstantiationException("Invalid URL: " + path);
    }
    catch (org.xml.sax.SAXException e)
    {
      throw new InstantiationException("Error parsing " + path + ": " + e.getMessage());
    }
    catch (java.io.IOException e)
    {
      throw new InstantiationException("Could not read datasource file" + (url == null ? ""
        : (" at " + url)) + ": " + path);
    }
  }

  /**
   * Adds or replaces a data source by name, updates the MBeans and writes the file at once. A
   * source with a null name is only appended.
   */
  public void addDataSource(DataSourceConfig source)
    throws IOException
  {
    // An unset list, or the immutable shared empty list, is replaced by a modifiable one before
    // adding.
    if (dataSources == null || dataSources == Collections.EMPTY_LIST)
      dataSources = new ArrayList();

    if (source.getName() != null)
      for (int i = 0; i < dataSources.size(); i++)
      {
        DataSourceConfig other = (DataSourceConfig)dataSources.get(i);
        if (source.getName().equals(other.getName()))
        {
          dataSources.remove(i);
          // The index is stepped back because remove shifts later entries down, so the next entry
          // is not skipped.
          i -= 1;
          removeJDBCResourceMBean(other.getDisplayName());
        }
      }

    dataSources.add(source);
    addJDBCResourceMBean(source, source.getDisplayName());
    storeDataSources();
  }

  /**
   * Writes dataSources to the data-sources file. When no path was configured, "./data-sources.xml"
   * is used and the deployment descriptor is rewritten too, so the new path is recorded.
   */
  public void storeDataSources()
    throws IOException
  {
    boolean updateOrionApplicationXML = false;

    if (dataSourcesPath == null)
    {
      dataSourcesPath = "./data-sources.xml";
      updateOrionApplicationXML = true;
    }

    XMLDataSourcesConfig config = new XMLDataSourcesConfig(dataSources);
    try
    {
      // A bad URL is ignored here, and store still runs.
      config.setURL(ConfigUtils.getURL(getDeploymentURL(), dataSourcesPath));
    }
    catch (InstantiationException e)
    {}

    config.store();

    try
    {
      // Failures of storeDeployment are printed and passed on as an IOException with the same
      // message.
      if (updateOrionApplicationXML)
        storeDeployment();
    }
    catch (InstantiationException e)
    {
      e.printStackTrace();
      throw new IOException(e.getMessage());
    }
  }
  // tells whether another data source uses this location as its source
  private boolean hasDependency(String p_szLocation)
    throws IOException
  {
    String l_szLocation = null;
    l_szLocation = p_szLocation;

    // Checks both the source location and the XA source location of every data source; a null list
    // means nothing depends on the location.
    if (dataSources != null)
    {
      for (int i = 0; i < dataSources.size(); i++)
      {
        DataSourceConfig config = (DataSourceConfig)dataSources.get(i);

        String l_szSource = config.getSourceLocation();
        if (null != l_szSource)
        {
          if (l_szSource.equals(p_szLocation))
            return true;
        }
        l_szSource = config.getXASourceLocation();
        if (null != l_szSource)
        {
          if (l_szSource.equals(p_szLocation))
            return true;
        }
      }   // for
    }
    return false;
  }   // hasDependency

  private void removeReference(String p_szLocation)
    throws IOException
  {
    String l_szLocation = null;
    // Clears the matching XA and pooled location fields in the remaining data sources, so none
    // keep referring to the removed location.
    if (dataSources != null)
    {
      for (int i = 0; i < dataSources.size(); i++)
      {
        DataSourceConfig config = (DataSourceConfig)dataSources.get(i);
        l_szLocation = config.getEJBLocation();
        if (null != l_szLocation)
        {
          if (l_szLocation.equals(p_szLocation))
            config.setCMTLocation(null);
        }
        l_szLocation = config.getXALocation();
        if (null != l_szLocation)
        {
          if (l_szLocation.equals(p_szLocation))
            config.setXALocation(null);
        }
        l_szLocation = config.getPooledLocation();
        if (null != l_szLocation)
        {
          if (l_szLocation.equals(p_szLocation))
            config.setPooledLocation(null);
        }
      }   // for
    }
  }   // removeReference

  /**
   * Removes every data source whose location equals p_szLocation. It refuses with an IOException
   * while another data source still names it as a source. Each entry's location must be non-null
   * for the comparison.
   */
  public void removeDataSource(String p_szLocation)
    throws IOException
  {

    if (hasDependency(p_szLocation))
    {
      throw new IOException(
        "There is denpendency on this data source, remove the dependent data source first.");
    }

    if (this.dataSources != null)
    {
      for (int i = 0; i < this.dataSources.size(); i++)
      {
        DataSourceConfig config = (DataSourceConfig)this.dataSources.get(i);
        if ((config.getLocation()).equals(p_szLocation))
        {
          // i-- keeps the loop on the entry that moved into the freed index. The file is rewritten
          // after each removal.
          dataSources.remove(i--);
          removeJDBCResourceMBean(config.getDisplayName());
          removeReference(p_szLocation);
          storeDataSources();

        }
      }
    }

  }   // removeDataSource

  /**
   * Returns the first connector with this exact name, or null when none matches or the list is
   * unset.
   */
  public ConnectorModule getConnectorModuleByName(String name)
  {
    if (connectors == null)
      return null;
    boolean found = false;
    ConnectorModule returnModule = null;
    Iterator iter = connectors.iterator();
    while (iter.hasNext() && !found)
    {
      ConnectorModule module = (ConnectorModule)iter.next();
      if (module.getName().equals(name))
      {
        returnModule = module;
        found = true;
      }
    }
    return returnModule;
  }   //getConnectorModuleByName

  /**
   * Same search, but compared against each module's path field.
   */
  public ConnectorModule getConnectorModuleByPath(String name)
  {
    if (connectors == null)
      return null;
    boolean found = false;
    ConnectorModule returnModule = null;
    Iterator iter = connectors.iterator();
    while (iter.hasNext() && !found)
    {
      ConnectorModule module = (ConnectorModule)iter.next();
      if (module.path.equals(name))
      {
        returnModule = module;
        found = true;
      }
    }
    return returnModule;
  }   //getConnectorModuleByPath

  /**
   * Removes the module from the list and its resource adapter MBean through Application. The
   * connectors file is not rewritten here.
   */
  public void removeConnectorModule(ConnectorModule moduleToRemove)
  {
    if (connectors == null)
      return;

    connectors.remove(moduleToRemove);
    com.dorbevel.server.Application.removeResourceAdapterModuleMBean(moduleToRemove.getName(),
      "default");
  }   //removeConnectorModule

  /**
   * Writes the connectors list to connectorsPath, defaulting it to "./oc4j-connectors.xml". A bad
   * URL is ignored and store still runs.
   */
  public void storeConnectors()
    throws IOException
  {
    if (connectorsPath == null)
      connectorsPath = "./oc4j-connectors.xml";

    XMLConnectorsConfig config = new XMLConnectorsConfig(connectors);
    try
    {
      config.setURL(ConfigUtils.getURL(getDeploymentURL(), connectorsPath));
    }
    catch (InstantiationException e)
    {}
    config.store();
  }   //storeConnectors

  public String getConnectorsPath()
  {
    return connectorsPath;
  }

  /**
   * Each stored path is expanded by ConfigUtils.getLenientURLs relative to the directory URL, so
   * one path may give several URLs or none. An empty array is returned when no libraries were
   * configured.
   */
  public URL[] getLibraryURLs()
  {
    if (libraryPaths == null)
      return new URL[]
        {
    };

    List urls = new ArrayList();

    for (int i = 0; i < libraryPaths.size(); i++)
      urls.addAll(Arrays.asList(ConfigUtils.getLenientURLs((String)libraryPaths.get(i),
        getDirectoryURLString())));

    return (URL[])urls.toArray(new URL[urls.size()]);
  }

  /**
   * Returns the live list when set, so callers share it with this archive.
   */
  public List getLibraryPaths()
  {
    if (libraryPaths == null)
      return Collections.EMPTY_LIST;

    return libraryPaths;
  }

  public void setLibraryPaths(List libraryPaths)
  {
    this.libraryPaths = libraryPaths;
  }

  public void setParseExternalFiles(boolean parse)
  {
    this.parseExternalFiles = parse;
  }

  /**
   * Searches the local list first, then the parent archive, then a server-level parent; returns
   * null when none has the location. location must be non-null.
   */
  public DataSourceConfig getDataSourceConfig(String location)
  {
    if (dataSources != null)
    {
      for (int i = 0; i < dataSources.size(); i++)
      {
        DataSourceConfig config = (DataSourceConfig)dataSources.get(i);
        if (location.equals(config.getLocation()))
          return config;
      }
    }

    if (parent instanceof EnterpriseArchive)
      return ((EnterpriseArchive)parent).getDataSourceConfig(location);

    if (parent instanceof XMLApplicationServerConfig)
      return ((XMLApplicationServerConfig)parent).getDataSourceConfig(location);

    return null;
  }

  /**
   * Returns a cached schema when present. Otherwise the schema path is resolved relative to the
   * data-sources file, loaded, and cached.
   */
  public DatabaseSchema getDatabaseSchema(String path)
    throws InstantiationException
  {
    DatabaseSchema schema = (databaseSchemas == null ? null : (DatabaseSchema)databaseSchemas
      .get(path));

    if (schema != null)
      return schema;

    try
    {
      // With no local data-sources file there is nothing to resolve against, so the parent is
      // asked; without a suitable parent this is an error.
      if (dataSourcesPath == null)
      {
        if (parent instanceof EnterpriseArchive)
          return ((EnterpriseArchive)parent).getDatabaseSchema(path);
        else
          if (parent instanceof XMLApplicationServerConfig)
          return ((XMLApplicationServerConfig)parent).getDatabaseSchema(path);

        throw new InstantiationException("Error finding database-schema at: " + path);
      }

      URL schemaURL = ConfigUtils.getURL(getDeploymentURL(), dataSourcesPath);
      schemaURL = ConfigUtils.getURL(schemaURL, path);

      schema = new DatabaseSchema(XMLUtils.getRootNode(IOUtils.getContent(schemaURL), this, path),
        path);

      if (databaseSchemas == null)
        databaseSchemas = new HashMap();

      databaseSchemas.put(path, schema);

      return schema;
    }
    catch (IOException e)
    {
      // A read failure also falls back to the parent before failing, and nothing is cached in that
      // case.
      if (parent instanceof EnterpriseArchive)
        return ((EnterpriseArchive)parent).getDatabaseSchema(path);
      else
        if (parent instanceof XMLApplicationServerConfig)
        return ((XMLApplicationServerConfig)parent).getDatabaseSchema(path);

      throw new InstantiationException("Error reading database-schema at " + path + ": "
        + e.getMessage());
    }
  }

  /**
   * Writes the data-sources file only when a path is already configured; unlike storeDataSources
   * it never picks a default.
   */
  public void storeDataSourceConfig()
    throws IOException, InstantiationException
  {
    if (dataSourcesPath != null)
    {
      XMLConfig config = new XMLDataSourcesConfig(dataSources);
      // This resolves against getDeploymentURL(), as storeDataSources does.
      config.setURL(ConfigUtils.getURL(getDeploymentURL(), dataSourcesPath));
      config.store();
    }
  }

  public String getDefaultDataSource()
  {
    return defaultDataSource;
  }

  public boolean getTreatZeroAsNull()
  {
    return treatZeroAsNull;
  }

  /**
   * Wraps IOExceptions from deployAndInit as InstantiationException, keeping the message.
   */
  protected void redeploy()
    throws InstantiationException
  {
    try
    {
      deployAndInit();
    }
    catch (IOException e)
    {
      throw new InstantiationException("IO Error: " + e.getMessage());
    }
  }

  public void update()
    throws InstantiationException
  {
    super.update();
  }

  /**
   * Removes the module from every type list, so the caller need not know its type.
   */
  public void removeModule(String name)
  {
    removeModule(webApplications, name);
    removeModule(ejbPackages, name);
    removeModule(clients, name);
    removeModule(connectors, name);
  }

  /**
   * Removes every match, not just the first: any module whose path equals name, and any web module
   * whose name equals it.
   */
  private static void removeModule(Collection modules, String name)
  {
    if (modules == null)
      return;

    for (Iterator iterator = modules.iterator(); iterator.hasNext();)
    {
      Module module = (Module)iterator.next();
      if (module.getPath().equals(name) ||
        module instanceof WebModule && ((WebModule)module).getName().equals(name))
      {
        iterator.remove();
      }
    }
  }

  /**
   * Fires the change event with the removed role as the old value, even when the role was not in
   * the list.
   */
  public void removeSecurityRole(SecurityRole role)
  {
    if (securityRoles == null)
      return;

    securityRoles.remove(role);
    this.firePropertyChangeEvent("securityRoles", role, null);
  }

  /**
   * Replaces the whole list. Every JDBCResource MBean of this application is removed and one is
   * registered per new entry; configs must be non-null.
   */
  public void setDataSourceConfigs(List configs)
    throws InstantiationException
  {
    dataSources = configs;

    removeAllJDBCResourceMBeans();

    Iterator iter = dataSources.iterator();
    while (iter.hasNext())
    {
      DataSourceConfig dsc = (DataSourceConfig)iter.next();
      addJDBCResourceMBean(dsc, dsc.getDisplayName());
    }
  }

  /**
   * Always true for this class.
   */
  protected boolean storeDeploymentIfStandalone()
  {
    return true;
  }

  /**
   * After the base initialisation, the persistence path is made instance-specific through
   * IOUtils.getInstanceDir when the server has an instance id.
   */
  public void init(URL url)
    throws InstantiationException, IOException
  {
    super.init(url);

    if (persistencePath != null && com.dorbevel.server.OC4JServer.getInstanceId() != null)
    {
      persistencePath = com.dorbevel.io.IOUtils.getInstanceDir(persistencePath, com.dorbevel.server.OC4JServer.getInstanceId(), false);
    }
  }

  public void addResourceProvider(ResourceProviderDescriptor descriptor)
  {
    if (resourceProviders == null)
      resourceProviders = new ArrayList();

    resourceProviders.add(descriptor);
  }

  public List getResourceProviders()
  {
    return resourceProviders == null ? Collections.EMPTY_LIST : resourceProviders;
  }

  public boolean getSeeParentDataSources()
  {
    return seeParentDataSources;
  }

  /**
   * Creates properties on first use; a later value for the same name replaces the earlier one.
   */
  public void setProperty(String name, String value)
  {

    if (properties == null)
      properties = new Properties();
    properties.setProperty(name, value);
  }

  public Properties getProperties()
  {
    return properties;
  }

  public String getDataSourcesPath()
  {
    return dataSourcesPath;
  }

  public void setGlobalApplication(boolean is)
  {
    isGlobalApplication = is;
  }

  public boolean isJndiClusteringEnabled()
  {
    return jndiClusteringEnabled;
  }

  /**
   * A name containing "jdbc/" is not registered, so "jdbc/AppDS" is skipped while "AppDS" gets an
   * MBean. An existing registration under the same object name is removed first, so registerMBean
   * does not meet a duplicate.
   */
  private void addJDBCResourceMBean(JDBCResourceCallBackIf cback, String name)
  {
    if (name.indexOf("jdbc/") != -1)
      return;

    MBeanServer oc4jMBeanServer = Oc4jMBeanServerFactory.getMBeanServer();
    JDBCResource mbean= new JDBCResource(cback,name,this.getName());

    try
    {
      // check for JDBCResource MBean is present
      if (oc4jMBeanServer.isRegistered(mbean.getobjectName()))
      {
        //remove the existing mbean from the MBeanServer
        removeJDBCResourceMBean(name);
      }
      // Registers the MbeanResource
      oc4jMBeanServer.registerMBean(mbean, mbean.getobjectName());
    }
    catch (MalformedObjectNameException e)
    {
      // JMX failures are printed and then passed on unchecked, so callers such as parseDataSources
      // do not declare them.
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
    catch (MBeanRegistrationException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
    catch (InstanceAlreadyExistsException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
    catch (NotCompliantMBeanException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * A JDBCResource is built only to derive the object name for this data source within this
   * application. It is unregistered when present, and destroyChilds is then called on that object.
   */
  private void removeJDBCResourceMBean(String name)
  {
    try
    {
      // Instantiates the JDBCResourceMBean
      JDBCResource mbean = new JDBCResource(name, this.getName());
      // ObjectName for the JDBCResourceMBean
      ObjectName jdbcResMBean = mbean.getobjectName();
      // Instantiates the MBeanServer
      MBeanServer oc4jMBeanServer = Oc4jMBeanServerFactory.getMBeanServer();
      // Checks whether JDBCResourceMBean already registered
      if (oc4jMBeanServer.isRegistered(jdbcResMBean))
      {
        // Runtime removal of JDBCResourceMBean from MBeanServer
        oc4jMBeanServer.unregisterMBean(jdbcResMBean);
      }

      mbean.destroyChilds();
    }
    catch (MalformedObjectNameException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
    catch (InstanceNotFoundException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
    catch (MBeanRegistrationException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Finds this application's JDBCResource MBeans by pattern and removes each through
   * removeJDBCResourceMBean using its name key. It then unregisters the matching JDBCDriver MBeans
   * directly. A malformed pattern, for example from an application name not allowed in an
   * ObjectName, is silently ignored.
   */
  public void removeAllJDBCResourceMBeans()
  {
    try
    {
      MBeanServer oc4jMBeanServer = Oc4jMBeanServerFactory.getMBeanServer();

      ObjectName childPattern = new ObjectName("oc4j:j2eeType=JDBCResource,J2EEApplication=" +
        this.getName() +
        ",J2EEServer=" + "standalone" + ",*");
      Set childs = oc4jMBeanServer.queryNames(childPattern, null);
      Iterator iter = childs.iterator();
      while (iter.hasNext())
      {
        ObjectName objName = (ObjectName)iter.next();
        removeJDBCResourceMBean(objName.getKeyProperty("name"));
      }
      childPattern = new ObjectName("oc4j:j2eeType=JDBCDriver,J2EEApplication=" +
        this.getName() +
        ",J2EEServer=" + "standalone" + ",*");
      childs = oc4jMBeanServer.queryNames(childPattern, null);
      iter = childs.iterator();
      while (iter.hasNext())
      {
        oc4jMBeanServer.unregisterMBean((ObjectName)iter.next());
      }
    }
    catch (MalformedObjectNameException e)
    {}
    catch (InstanceNotFoundException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
    catch (MBeanRegistrationException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Stores the given map itself; later changes to it are seen by getExtraParam.
   */
  public void setExtraParams(Map params)
  {
    _extraParams = params;
  }

  /**
   * Returns null for a null key, an unset map, a missing key, or a key mapped to null.
   */
  public Object getExtraParam(String key)
  {
    if (_extraParams != null && key != null && _extraParams.containsKey(key))
      return _extraParams.get(key);
    
    return null;
  }
}
