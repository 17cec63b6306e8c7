/*
 * Starts one server for the whole class. Its setup builds a resource adapter archive for
 * TestAdapter, names it in a connectors file, adds that file and a mail session to the global
 * application.xml, and maps ConnectorServlet at /cx in the default web app. The tests call /cx
 * with an op parameter and compare the plain-text body. The server is stopped once, after all
 * tests.
 */
package com.dorbevel.server.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbevel.server.RunningServer;

/**
 * Resources of the global application in the running server: TestAdapter deployed stand-alone from a
 * resource adapter archive in the connectors directory, named in the connectors file, and a mail
 * session; ConnectorServlet in the default web app uses them.
 */
public class ConnectorTest
{
  private static RunningServer server;

  @BeforeClass
  public static void start() throws Exception
  {
    server = new RunningServer(home -> {
      // The archive sits under connectors/test, and the connectors file below refers to it only by
      // the relative path test.rar.
      Path rar = Files.createDirectories(home.resolve("connectors/test")).resolve("test.rar");
      try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(rar)))
      {
        zip.putNextEntry(new ZipEntry("META-INF/ra.xml"));
        // ra.xml names TestAdapter as the managed connection factory, asks for local transaction
        // support and gives Greeting the default hello.
        zip.write(("<?xml version=\"1.0\"?>\n<connector>\n\t<display-name>Test</display-name>\n\t<resourceadapter>\n"
          + "\t\t<managedconnectionfactory-class>com.dorbevel.server.connector.TestAdapter</managedconnectionfactory-class>\n"
          + "\t\t<transaction-support>LocalTransaction</transaction-support>\n\t\t<config-property><config-property-name>Greeting</config-property-name>"
          + "<config-property-value>hello</config-property-value></config-property>\n\t</resourceadapter>\n</connector>\n").getBytes());
        zip.putNextEntry(new ZipEntry("META-INF/oc4j-ra.xml"));
        // oc4j-ra.xml binds the factory at eis/Test and sets Greeting to hi. The expected hi in
        // the connector test shows that this value replaces the ra.xml default.
        zip.write(("<?xml version=\"1.0\"?>\n<oc4j-connector-factories>\n\t<connector-factory location=\"eis/Test\">"
          + "<config-property name=\"Greeting\" value=\"hi\" /></connector-factory>\n</oc4j-connector-factories>\n").getBytes());
      }
      Files.writeString(home.resolve("config/oc4j-connectors.xml"), "<?xml version=\"1.0\"?>\n<oc4j-connectors>\n"
        + "\t<connector name=\"test\" path=\"test.rar\" />\n</oc4j-connectors>\n");
      // Inserts the connectors reference and the mail session just before the first web-module
      // element, so that text must be present in the shipped application.xml.
      replace(home.resolve("config/application.xml"), "<web-module", "<connectors path=\"oc4j-connectors.xml\" />\n"
        + "\t<mail-session location=\"mail/Session\" smtp-host=\"localhost\"><property name=\"mail.from\" value=\"server@localhost\" /></mail-session>\n\t<web-module");
      replace(home.resolve("default-web-app/WEB-INF/web.xml"), "</web-app>",
        "<servlet><servlet-name>cx</servlet-name><servlet-class>com.dorbevel.server.connector.ConnectorServlet</servlet-class></servlet>\n"
        + "<servlet-mapping><servlet-name>cx</servlet-name><url-pattern>/cx</url-pattern></servlet-mapping>\n</web-app>");
    });
  }

  private static void replace(Path file, String from, String to) throws Exception
  {
    Files.writeString(file, Files.readString(file).replace(from, to));
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.close();
  }

  private static String get(String query) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8888/cx?" + query).openConnection();
    // The body is read before the status is asserted, so a failure message can show both the body
    // and the server's output.
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
    {
      String body = new String(in.readAllBytes(), "UTF-8");
      assertEquals(body + server.output(), 200, c.getResponseCode());
      return body;
    }
  }

  /** The connection is enlisted with a local transaction that the commit ends; its managed connection is pooled and reused. */
  @Test
  public void connectionOfTheDeployedAdapterTakesPartInTheTransactionAndIsPooled() throws Exception
  {
    assertFalse(server.output(), server.output().contains("Warning"));
    // mc1 in both parts shows that the handle taken after the commit came from the same pooled
    // managed connection. The change from begun to committed shows that ut.commit ended the local
    // transaction the server started.
    assertEquals("mc1 begun hi, mc1 committed hi", get("op=connector"));
  }

  @Test
  public void mailSessionIsBoundWithItsProperties() throws Exception
  {
    assertEquals("localhost server@localhost", get("op=mail"));
  }
}
