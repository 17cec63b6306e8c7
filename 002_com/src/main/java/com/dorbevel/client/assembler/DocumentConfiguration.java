/*
 * Holds where one assembler document is stored and how it was shown, and moves that between an XML
 * element and memory. The Node constructor reads the attributes that writeXML prints, so a written
 * element can be read back.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Where a document of the assembler lies and how it was shown: its file, its export file, its
 * kind of view ("tabbed", "internal" or "external") and the bounds of that view.
 */
public class DocumentConfiguration implements XMLizable {
  private String path;

  private String exportPath;

  /**
   * Stays "tabbed" when the no-argument constructor is used; the other constructors overwrite it.
   */
  private String guiType = "tabbed";

  /**
   * Bounds of the document's view, in the same units the assembler stores for its own window.
   */
  private int positionX, positionY, width, height;

  public DocumentConfiguration() {
  }

  public DocumentConfiguration(String path, String exportPath, String guiType, int positionX,
      int positionY, int width, int height) {
    this.path = path;
    this.exportPath = exportPath;
    this.guiType = guiType;
    this.positionX = positionX;
    this.positionY = positionY;
    this.width = width;
    this.height = height;
  }

  /**
   * Reads each attribute by name and hands x, y, width and height to XMLUtils.parseInt together
   * with the attribute name.
   */
  public DocumentConfiguration(Node node) throws InstantiationException {
    this(XMLUtils.getNodeAttribute(node, "path"), XMLUtils.getNodeAttribute(node, "export-path"),
        XMLUtils.getNodeAttribute(node, "gui-type"), XMLUtils.parseInt("x", XMLUtils.getNodeAttribute(node, "x")),
        XMLUtils.parseInt("y", XMLUtils.getNodeAttribute(node, "y")),
        XMLUtils.parseInt("width", XMLUtils.getNodeAttribute(node, "width")),
        XMLUtils.parseInt("height", XMLUtils.getNodeAttribute(node, "height")));
  }

  public void writeXML(PrintWriter out, String indention) {
    // The path attribute is always printed; the export path only when it was set.
    out.print(indention + "<document path=\"" + XMLUtils.encode(this.path) + "\"");

    if (this.exportPath != null) {
      out.print(" export-path=\"" + XMLUtils.encode(this.exportPath) + "\"");
    }

    out.println(" gui-type=\"" + this.guiType + "\" x=\"" + this.positionX + "\" y=\"" +
        this.positionY + "\" width=\"" + this.width + "\" height=\"" + this.height + "\" />");
  }

  public String getPath() {
    return this.path;
  }

  /**
   * The path is the only value that can change after construction.
   */
  public void setPath(String path) {
    this.path = path;
  }

  public String getExportPath() {
    return this.exportPath;
  }

  public String getGUIType() {
    return this.guiType;
  }

  public int getPositionX() {
    return this.positionX;
  }

  public int getPositionY() {
    return this.positionY;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }
}
