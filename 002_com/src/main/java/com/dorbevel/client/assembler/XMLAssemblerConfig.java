/*
 * Keeps the assembler's settings between runs. Reading goes through the XMLConfig deployment
 * parse: each root attribute arrives at parseDeploymentRootNodeValue, and each child element
 * arrives at parseDeploymentMainNode. writeConfig prints the same attribute and element names
 * back, so a saved file reads in again.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The settings an assembler keeps in its &lt;name&gt;.config file between runs: look and feel,
 * window bounds, the file last chosen and the documents left open.
 *
 * <pre>
 * &lt;assembler-config look-and-feel="..." current-file="..." x="0" y="0" width="0" height="0"&gt;
 *   &lt;document path="..." export-path="..." gui-type="tabbed" x="0" y="0" width="0" height="0" /&gt;
 * &lt;/assembler-config&gt;
 * </pre>
 */
public class XMLAssemblerConfig extends XMLConfig {
  private String lookAndFeel;

  private String currentFile;

  private int positionX, positionY, width, height;

  private List documents = new ArrayList();

  public XMLAssemblerConfig() {
    // The cast picks which super constructor receives the null.
    super((XMLConfig) null);
  }

  /**
   * The file is read in deployment mode (see XMLConfig.init(URL)).
   */
  protected void parseDeploymentRootNodeValue(String name, String value)
      throws InstantiationException {
    // Known root attributes are matched by exact name, and the four bounds are parsed as integers.
    // Any other name goes to XMLConfig, so that class decides what an unknown attribute does.
    if (name.equals("look-and-feel")) {
      this.lookAndFeel = value;
    } else if (name.equals("current-file")) {
      this.currentFile = value;
    } else if (name.equals("x")) {
      this.positionX = XMLUtils.parseInt(name, value);
    } else if (name.equals("y")) {
      this.positionY = XMLUtils.parseInt(name, value);
    } else if (name.equals("width")) {
      this.width = XMLUtils.parseInt(name, value);
    } else if (name.equals("height")) {
      this.height = XMLUtils.parseInt(name, value);
    } else {
      super.parseDeploymentRootNodeValue(name, value);
    }
  }

  protected void parseDeploymentMainNode(Node node) throws InstantiationException {
    if (node.getNodeName().equals("document")) {
      // Each document element becomes one DocumentConfiguration, appended in file order. The
      // documents therefore come back in the order they were written.
      this.documents.add(new DocumentConfiguration(node));
    } else {
      super.parseDeploymentMainNode(node);
    }
  }

  public void verifyDocumentType(String name) throws InstantiationException {
    // Rejects any file whose root element is not assembler-config, before its contents are used.
    if (!name.equals("assembler-config")) {
      throw new InstantiationException("Document-type of assembler-config expected (not " + name + ")");
    }
  }

  protected void writeConfig(PrintWriter out) throws IOException {
    out.println("<?xml version=\"1.0\"?>");
    out.print("<assembler-config");

    // The look and feel and the current file are printed only when set. The bounds are always
    // printed, so a value never set is written as 0.
    if (this.lookAndFeel != null) {
      out.print(" look-and-feel=\"" + XMLUtils.encode(this.lookAndFeel) + "\"");
    }

    if (this.currentFile != null) {
      out.print(" current-file=\"" + XMLUtils.encode(this.currentFile) + "\"");
    }

    out.println(" x=\"" + this.positionX + "\" y=\"" + this.positionY + "\" width=\"" +
        this.width + "\" height=\"" + this.height + "\">");
    // The documents are nested one tab deeper than the root element.
    XMLUtils.writeAll(this.documents, out, "\t");
    out.println("</assembler-config>");
  }

  public String getLookAndFeel() {
    return this.lookAndFeel;
  }

  public void setLookAndFeel(String lookAndFeel) {
    this.lookAndFeel = lookAndFeel;
  }

  public String getCurrentFile() {
    return this.currentFile;
  }

  public void setCurrentFile(String currentFile) {
    this.currentFile = currentFile;
  }

  public int getPositionX() {
    return this.positionX;
  }

  public int getPositionY() {
    return this.positionY;
  }

  public void setLocation(int x, int y) {
    this.positionX = x;
    this.positionY = y;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * @return the DocumentConfiguration of each document left open
   */
  public List getDocuments() {
    // Returns the held list itself, not a copy, so changes to it show up in the next writeConfig.
    return this.documents;
  }

  public void setDocuments(List documents) {
    // Keeps the given list by reference, replacing the documents read from the file.
    this.documents = documents;
  }
}
