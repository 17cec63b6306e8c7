/*
 * Holds one integer vendor error code, read from the code attribute of an error-code element or
 * given directly, and written back as that element.
 */
package com.dorbevel.server;

import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;

/**
 * An error-code element: a vendor error code of a data source.
 */
public class ErrorCodeConfig
{
  private final int code;

  public ErrorCodeConfig(int code)
  {
    this.code = code;
  }

  public ErrorCodeConfig(Node node) throws InstantiationException
  {
    String value = XMLUtils.getNodeAttribute(node, "code");
    try
    {
      // A missing or non-numeric attribute makes parseInt throw, and this is reported as
      // InstantiationException quoting the raw value, for example '12a'.
      this.code = Integer.parseInt(value);
    }
    catch (NumberFormatException e)
    {
      throw new InstantiationException("Invalid error-code code: '" + value + "'");
    }
  }

  public int getCode()
  {
    return code;
  }

  public String createXML()
  {
    return "<error-code code=\"" + code + "\"/>";
  }
}
