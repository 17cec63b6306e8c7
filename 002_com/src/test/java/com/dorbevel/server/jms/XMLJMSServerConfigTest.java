package com.dorbevel.server.jms;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** jms.xml as the JMS server's configuration hooks change and list it. */
public class XMLJMSServerConfigTest
{
  @Test
  public void aHostSetThroughServerIsWrittenOut() throws Exception
  {
    XMLJMSServerConfig config = new XMLJMSServerConfig(null);
    config.server("127.0.0.1", "9128");
    String xml = config.list();
    assertTrue(xml, xml.contains("<jms-server host=\"127.0.0.1\" port=\"9128\">"));
  }
}
