/*
 * Deploys a Holder CMP entity whose items field is mapped to a holder_items table with owner and
 * item columns, then calls it over ORMI. After closing the server, it reads that table directly
 * with the embedded Derby driver to check that adds and a clear were written through. The server
 * home is prepared with EJBServerTest's helpers, and the list table is made in the database before
 * the server starts.
 */
package com.dorbevel.server.ejb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorbevel.server.RunningServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;

/** A CMP entity with a Vector field mapped to its own table, deployed in the running server and called over ORMI. */
public class ORVectorTest
{
  /**
   * An embedded connection to the server home's database, creating it if missing; the test opens
   * it only before the server starts and after it closes.
   */
  static Connection derby(Path home) throws SQLException
  {
    return DriverManager.getConnection("jdbc:derby:" + home.resolve("db") + ";create=true");
  }

  /**
   * A Derby shutdown reports even success as an SQLException, so the exception is swallowed.
   */
  static void shutdown(Path home)
  {
    try { DriverManager.getConnection("jdbc:derby:" + home.resolve("db") + ";shutdown=true"); }
    catch (SQLException e) { }
  }

  @Test
  public void vectorFieldsAreWrittenThroughToTheirTable() throws Exception
  {
    // The same home setup as EJBServerTest, but only the EJB module and no web or client modules.
    RunningServer server = new RunningServer(home -> {
      Path config = home.resolve("config");
      EJBServerTest.replace(config.resolve("server.xml"), "</application-server>", "<application name=\"test\" path=\"../apps/test\" />\n</application-server>");
      EJBServerTest.replace(config.resolve("principals.xml"), "deactivated=\"true\"", "password=\"secret\"");
      EJBServerTest.replace(config.resolve("application.xml"), "<web-module", "<data-sources path=\"data-sources.xml\" />\n\t<web-module");
      EJBServerTest.write(config.resolve("data-sources.xml"), "<?xml version=\"1.0\"?>\n<data-sources><data-source class=\"com.dorbevel.sql.DriverManagerDataSource\" name=\"Derby\" location=\"jdbc/DerbyCoreDS\""
        + " xa-location=\"jdbc/xa/DerbyXADS\" ejb-location=\"jdbc/DerbyDS\" connection-driver=\"org.apache.derby.jdbc.EmbeddedDriver\" url=\"jdbc:derby:" + home.resolve("db") + ";create=true\""
        + " schema=\"database-schemas/derby.xml\" /></data-sources>");
      EJBServerTest.write(home.resolve("apps/test/META-INF/application.xml"), "<?xml version=\"1.0\"?>\n<application><display-name>test</display-name><module><ejb>beans</ejb></module></application>");
      // Holder keeps id, value and the Vector items as CMP fields, and every method is Required.
      EJBServerTest.write(home.resolve("apps/test/beans/META-INF/ejb-jar.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">\n"
        + "<ejb-jar><enterprise-beans><entity><ejb-name>Holder</ejb-name><home>" + HolderHome.class.getName() + "</home><remote>" + Holder.class.getName() + "</remote><ejb-class>" + HolderBean.class.getName()
        + "</ejb-class><persistence-type>Container</persistence-type><prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant><cmp-version>2.x</cmp-version>"
        + "<abstract-schema-name>Holder</abstract-schema-name><cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>value</field-name></cmp-field><cmp-field><field-name>items</field-name></cmp-field>"
        + "<primkey-field>id</primkey-field></entity></enterprise-beans><assembly-descriptor><container-transaction><method><ejb-name>Holder</ejb-name><method-name>*</method-name></method>"
        + "<trans-attribute>Required</trans-attribute></container-transaction></assembly-descriptor></ejb-jar>");
      // Maps items to holder_items; the owning key goes in column owner and each element in column
      // item.
      EJBServerTest.write(home.resolve("apps/test/beans/META-INF/orion-ejb-jar.xml"), "<?xml version=\"1.0\"?>\n<orion-ejb-jar><enterprise-beans><entity-deployment name=\"Holder\">"
        + "<cmp-field-mapping name=\"items\"><list-mapping table=\"holder_items\"><primkey-mapping><cmp-field-mapping persistence-name=\"owner\"/></primkey-mapping>"
        + "<value-mapping><cmp-field-mapping persistence-name=\"item\"/></value-mapping></list-mapping></cmp-field-mapping></entity-deployment></enterprise-beans></orion-ejb-jar>");
      // the server makes the entity's table, the list table is the deployer's (Derby's log goes to the server's home)
      System.setProperty("derby.system.home", home.toString());
      // The list table is made before the server starts, and the shutdown after it frees the
      // database for the server.
      try (Connection c = derby(home)) { c.createStatement().executeUpdate("create table holder_items (owner varchar(64), item varchar(64))"); }
      shutdown(home);
    });
    try
    {
      Properties env = new Properties();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
      env.put(Context.PROVIDER_URL, "ormi://localhost:23791/test");
      env.put(Context.SECURITY_PRINCIPAL, "admin");
      env.put(Context.SECURITY_CREDENTIALS, "secret");
      env.put("dedicated.rmicontext", "true"); // not the context EJBServerTest's clients share with a stopped server
      HolderHome home = (HolderHome) new InitialContext(env).lookup("Holder");
      home.create("a", 1);
      // The add goes through one remote, and a second findByPrimaryKey reads it back, so the item
      // must outlast that call's transaction.
      home.findByPrimaryKey("a").add("x");
      Holder a = home.findByPrimaryKey("a");
      a.add("y");
      // Items come back in the order they were added.
      assertArrayEquals(new String[] { "x", "y" }, a.items());
      home.create("b", 2);
      Holder b = home.findByPrimaryKey("b");
      b.add("p");
      b.add("q");
      // After clear, only r should remain for b in the table.
      b.clear();
      b.add("r");
    }
    finally
    {
      // The server is closed before the database is opened directly.
      server.close();
    }
    List<String> rows = new ArrayList<>();
    // Sorted by item, since the table has no column that keeps the list order.
    try (Connection c = derby(server.home); ResultSet set = c.createStatement().executeQuery("select item from holder_items where owner = 'a' order by item"))
    {
      while (set.next()) rows.add(set.getString(1));
    }
    List<String> cleared = new ArrayList<>();
    try (Connection c = derby(server.home); ResultSet set = c.createStatement().executeQuery("select item from holder_items where owner = 'b'"))
    {
      while (set.next()) cleared.add(set.getString(1));
    }
    // Releases the database after both reads.
    shutdown(server.home);
    assertEquals(List.of("x", "y"), rows);
    assertEquals(List.of("r"), cleared);
  }
}
