/*
 * Abstract base for deployment modules identified by a path, with an optional alternative
 * descriptor read from an alt-dd subnode. Subclasses supply writeOrionXML, and equality and
 * hashing depend on the path alone.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public abstract class Module implements XMLizable
{
  protected String path = null;
  protected String alternativeDescriptor = null;

  protected Module (String path)
  {
    this.path = path;
  }

  /**
   * Only alt-dd is read here, so path stays null until setPath is called, and two such modules
   * compare equal.
   */
  protected Module (Node node) {
    alternativeDescriptor = XMLUtils.getSubnodeValue(node, "alt-dd");
  }

  public String getAltDD () {
    return alternativeDescriptor;
  }

  public void setAltDD (String path) {
    alternativeDescriptor = path;
  }

  public String getPath () {
    return path;
  }

  public void setPath (String path) {
    this.path = path;
  }

  public boolean equals (Object other) {
    if (other instanceof Module) {
      // Modules of different subclasses with equal paths are equal, and a null path matches only
      // another null path.
      return path == null ? ((Module) other).path == null : path.equals (((Module) other).path);
    } else {
      return false;
    }
  }

  public int hashCode () {
    if (path == null) {
      return -1;
    } else {
      return path.hashCode ();
    }
  }

  public abstract void writeOrionXML (PrintWriter writer, String prefix);
}
