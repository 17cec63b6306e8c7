package com.dorbevel.xml;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes itself back as the XML element it was read from.
 */
public interface XMLizable
{
  void writeXML(PrintWriter out, String indention) throws IOException;
}
