package com.dorbevel.sql;

import static org.junit.Assert.assertEquals;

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
 * Data sources in the running server: a data-sources.xml naming embedded Derby, referenced from
 * the global application, and DataSourceServlet in the default web app.
 */
public class DataSourceTest
{
  private static RunningServer server;

  @BeforeClass
  public static void start() throws Exception
  {
    server = new RunningServer(home -> {
      Files.writeString(home.resolve("config/data-sources.xml"), "<?xml version=\"1.0\"?>\n<data-sources>\n"
        + "\t<data-source class=\"com.dorbevel.sql.DriverManagerDataSource\" name=\"Derby\" location=\"jdbc/DerbyCoreDS\"\n"
        + "\t\txa-location=\"jdbc/xa/DerbyXADS\" ejb-location=\"jdbc/DerbyDS\" connection-driver=\"org.apache.derby.jdbc.EmbeddedDriver\"\n"
        + "\t\turl=\"jdbc:derby:" + home.resolve("db") + ";create=true\" />\n</data-sources>\n");
      replace(home.resolve("config/application.xml"), "<web-module", "<data-sources path=\"data-sources.xml\" />\n\t<web-module");
      replace(home.resolve("default-web-app/WEB-INF/web.xml"), "</web-app>",
        "<servlet><servlet-name>ds</servlet-name><servlet-class>com.dorbevel.sql.DataSourceServlet</servlet-class></servlet>\n"
        + "<servlet-mapping><servlet-name>ds</servlet-name><url-pattern>/ds</url-pattern></servlet-mapping>\n"
        + "</web-app>");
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
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8888/ds?" + query).openConnection();
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
    {
      String body = new String(in.readAllBytes(), "UTF-8");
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
    assertEquals("inside=1 after=0", get("op=rollback&name=dropped"));
  }

  @Test
  public void poolHandsOutTheClosedConnectionAgain() throws Exception
  {
    assertEquals("reused", get("op=pool"));
  }
}
