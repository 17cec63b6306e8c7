/*
 * Holds the error-code children of a fatal-error-codes element in document order, and writes them
 * back in the same order as nested error-code elements.
 */
package com.dorbevel.server;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The fatal-error-codes element of a data source: the vendor error codes after which a pooled
 * connection is discarded.
 */
public class FatalErrorCodesConfig
{
  private final ErrorCodeConfig[] errorCodes;

  public FatalErrorCodesConfig(ErrorCodeConfig[] errorCodes) throws InstantiationException
  {
    // Null is refused, but an empty array is accepted and writes an empty fatal-error-codes
    // element.
    if (errorCodes == null) throw new InstantiationException("No error codes given");
    this.errorCodes = errorCodes;
  }

  public FatalErrorCodesConfig(Node node) throws InstantiationException
  {
    List codes = new ArrayList();
    NodeList children = node.getChildNodes();
    // Only children named error-code are kept, so whitespace text and other elements are skipped.
    // One bad code aborts the whole parse with InstantiationException.
    for (int i = 0; i < children.getLength(); i++)
      if ("error-code".equals(children.item(i).getNodeName())) codes.add(new ErrorCodeConfig(children.item(i)));
    this.errorCodes = (ErrorCodeConfig[]) codes.toArray(new ErrorCodeConfig[codes.size()]);
  }

  public ErrorCodeConfig[] getErrorCodes()
  {
    // Returns the held array itself, not a copy.
    return errorCodes;
  }

  public String createXML()
  {
    StringBuffer buf = new StringBuffer("<fatal-error-codes>");
    for (int i = 0; i < errorCodes.length; i++) buf.append(errorCodes[i].createXML());
    return buf.append("</fatal-error-codes>").toString();
  }
}
