/*
 * Declares the callbacks of a server extension. There are pre and post variants of init and
 * destroy for the server, an application and a web application, each given the configuration
 * attributes. Each of the three configuration documents also gets one parse and one write method.
 * An implementation must supply all eighteen methods.
 */
package com.dorbevel.server;

import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.http.HttpApplication;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.util.AttributeContainer;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Extension of the server, set in ApplicationServer.serverExtensionProviders: notified around
 * start and stop of the server, its applications and web applications, may read and write its own elements of the configuration files. A parse
 * method returns true when it handled the node.
 */
public interface ServerExtensionProvider
{
  /**
   * The server variants receive the server itself, so an extension can act on it before and after
   * the same step.
   */
  void preInitApplicationServer(AttributeContainer config, ApplicationServer server);
  void postInitApplicationServer(AttributeContainer config, ApplicationServer server);
  void preDestroyApplicationServer(AttributeContainer config, ApplicationServer server);
  void postDestroyApplicationServer(AttributeContainer config, ApplicationServer server);
  void preInitApplication(AttributeContainer config, Application application);
  void postInitApplication(AttributeContainer config, Application application);
  void preDestroyApplication(AttributeContainer config, Application application);
  void postDestroyApplication(AttributeContainer config, Application application);
  void preInitHttpApplication(AttributeContainer config, HttpApplication application);
  void postInitHttpApplication(AttributeContainer config, HttpApplication application);
  void preDestroyHttpApplication(AttributeContainer config, HttpApplication application);
  void postDestroyHttpApplication(AttributeContainer config, HttpApplication application);
  /**
   * Returning false leaves the node for other handling. A node the extension finds invalid can be
   * reported by throwing InstantiationException.
   */
  boolean parseApplicationServerMainNode(XMLApplicationServerConfig config, Node node) throws InstantiationException;
  /**
   * Receives the writer and the current indention, so the written elements line up with the
   * surrounding document.
   */
  void writeApplicationServerMainNodes(XMLApplicationServerConfig config, PrintWriter out, String indention);
  /**
   * Same contract as the server parse method, applied to the enterprise archive configuration.
   */
  boolean parseApplicationMainNode(EnterpriseArchive config, Node node) throws InstantiationException;
  void writeApplicationMainNodes(EnterpriseArchive config, PrintWriter out, String indention);
  /**
   * Same contract again, applied to the web application descriptor.
   */
  boolean parseHttpApplicationMainNode(HttpApplicationDescriptor config, Node node) throws InstantiationException;
  void writeHttpApplicationMainNodes(HttpApplicationDescriptor config, PrintWriter out, String indention);
}
