package com.dorbevel.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import org.xml.sax.SAXException;

/**
 * Reads any server configuration file for its common elements (users, logs, mail sessions, ...)
 * whatever its document type; used by XMLServerConfig.main to dump a configuration.
 */
public class XMLServerConfigClosure extends XMLServerConfig
{
  public XMLServerConfigClosure(URL url, XMLServerConfig parent) throws IOException, SAXException, InstantiationException
  {
    super(url, parent);
  }

  /**
   * Accepts every document type, so any server configuration file can be read.
   */
  public void verifyDocumentType(String documentType)
  {
  }

  /**
   * Writes the common elements at no indent; no declaration or root element is added here.
   */
  protected void writeConfig(PrintWriter out) throws IOException
  {
    writeElements(out, "");
  }
}
