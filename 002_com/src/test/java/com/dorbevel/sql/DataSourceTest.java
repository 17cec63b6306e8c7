package com.dorbevel.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dorbevel.server.RunningServer;

/**
 * Data sources in the running server: a data-sources.xml naming two embedded Derby databases, referenced from
 * the global application, and DataSourceServlet in the default web app.
 */
public class DataSourceTest
{
  /**
   * twoDataSourcesCommitTogetherAndTheDecisionIsLogged replaces this server, so later tests use
   * the restarted one.
   */
  private static RunningServer server;

  @BeforeClass
  public static void start() throws Exception
  {
    server = new RunningServer(DataSourceTest::setup);
  }

  /** Two data sources (Derby, Other) on two embedded Derby databases. */
  private static void setup(Path home) throws Exception
  {
    // Each database lives under the server home in db<name>, and create=true lets Derby create it
    // on the first connection.
    Files.writeString(home.resolve("config/data-sources.xml"), "<?xml version=\"1.0\"?>\n<data-sources>\n"
      + source(home, "Derby") + source(home, "Other") + "</data-sources>\n");
    // String.replace changes nothing when the text is absent, so setup relies on these markers
    // being in the files.
    replace(home.resolve("config/application.xml"), "<web-module", "<data-sources path=\"data-sources.xml\" />\n\t<web-module");
    replace(home.resolve("default-web-app/WEB-INF/web.xml"), "</web-app>",
      "<servlet><servlet-name>ds</servlet-name><servlet-class>com.dorbevel.sql.DataSourceServlet</servlet-class></servlet>\n"
      + "<servlet-mapping><servlet-name>ds</servlet-name><url-pattern>/ds</url-pattern></servlet-mapping>\n"
      + "</web-app>");
  }

  private static String source(Path home, String name)
  {
    // ejb-location gives the names the servlet looks up: jdbc/DerbyDS and jdbc/OtherDS.
    return "\t<data-source class=\"com.dorbevel.sql.DriverManagerDataSource\" name=\"" + name + "\" location=\"jdbc/" + name + "CoreDS\"\n"
      + "\t\txa-location=\"jdbc/xa/" + name + "XADS\" ejb-location=\"jdbc/" + name + "DS\" connection-driver=\"org.apache.derby.jdbc.EmbeddedDriver\"\n"
      + "\t\turl=\"jdbc:derby:" + home.resolve("db" + name) + ";create=true\" />\n";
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
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8888/ds?" + query).openConnection();
    // Error responses are read from the error stream, so their body can appear in the failure
    // message.
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
    {
      String body = new String(in.readAllBytes(), "UTF-8");
      // The server's output is added to the message so that a failure shows the server side too.
      assertEquals(body + server.output(), 200, c.getResponseCode());
      return body;
    }
  }

  @Test
  public void storesRowsInAUserTransaction() throws Exception
  {
    assertEquals("inside=1 after=1", get("op=commit&name=kept"));
  }

  @Test
  public void rollbackDropsTheRowThatConnectionsInTheTransactionShared() throws Exception
  {
    // inside=1 shows the second connection saw the row inside the transaction, and after=0 shows
    // the rollback removed it.
    assertEquals("inside=1 after=0", get("op=rollback&name=dropped"));
  }

  @Test
  public void poolHandsOutTheClosedConnectionAgain() throws Exception
  {
    assertEquals("reused", get("op=pool"));
  }

  /**
   * Two data sources in one UserTransaction commit and roll back together; the commit, a two phase
   * one, logs its decision for both branches, and a server started on that log (a crash after
   * the commit) reads it for recovery without error. That server serves the other tests.
   */
  @Test
  public void twoDataSourcesCommitTogetherAndTheDecisionIsLogged() throws Exception
  {
    assertEquals("after=1,1", get("op=commit2&name=both"));
    assertEquals("after=0,0", get("op=rollback2&name=neither"));
    // The log is read as follows: a field skipped by its unsigned-short length, the decision byte,
    // a second length-prefixed field, and then the branch count as an int.
    byte[] log = Files.readAllBytes(server.home.resolve("config/transaction.state"));
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(log));
    in.skipBytes(in.readUnsignedShort());
    assertEquals(1, in.read()); // commit decision
    in.skipBytes(in.readUnsignedShort());
    assertEquals(2, in.readInt()); // branches
    // The old server is closed first because the new one uses the same fixed ports.
    server.close();
    server = new RunningServer(home -> {
      // The new server gets the same setup, plus the saved log written in before it starts.
      setup(home);
      Files.write(home.resolve("config/transaction.state"), log);
    });
    // The log must be read back without any Warning in the server output.
    assertFalse(server.output(), server.output().contains("Warning"));
  }
}
