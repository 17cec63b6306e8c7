/*
 * Runs one server with an IIOP-enabled application and drives it from a separate client JVM whose
 * entry point is this class's main. The server's class path drops the test-classes entry, and the
 * bean classes are copied into the application's module directory, so the server has to load them
 * from the application. Setup also adds an embedded Derby data source, an IIOP listener on port
 * 5556 and the application's descriptors. The test passes CORBA names to the client and checks the
 * printed lines, adding the server's output to failure messages.
 */
package com.dorbevel.server.ejb;

import static org.junit.Assert.assertTrue;

import com.dorbevel.server.RunningServer;
import com.oracle.iiop.server.IIOPUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.rmi.PortableRemoteObject;

import org.junit.Test;

/**
 * A stateless and a CMP entity bean of an application with enable-iiop="true", called by an RMI-IIOP client in its own JVM.
 * The beans' classes are in the application's directory only, not on the server's class path.
 */
public class IIOPServerTest
{
  /**
   * The client: looks the home up at args[0] (corbaname::host:port#application/ejb-name), adds args[1], looks up args[2], then
   * creates the entity args[1] at the entity home args[3] and finds it; prints whether two finds of it, and it and a new
   * entity args[1] + "0", are identical.
   */
  public static void main(String[] args) throws Exception
  {
    org.omg.CORBA.ORB orb = IIOPUtil.getClientORB(true);
    // The object resolved from the corbaname string is narrowed rather than cast, as RMI-IIOP
    // requires.
    TestHome home = (TestHome) PortableRemoteObject.narrow(orb.string_to_object(args[0]), TestHome.class);
    // On the fresh server, args[1] of 41 gives the line sum 41, which the test expects.
    System.out.println("sum " + home.create().add(Integer.parseInt(args[1])));
    try
    {
      // The name is meant to be unbound. The stack trace goes to standard output so the test can
      // find NotFound in it, and the client then carries on.
      orb.string_to_object(args[2]);
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
    }
    TestEntityHome entities = (TestEntityHome) PortableRemoteObject.narrow(orb.string_to_object(args[3]), TestEntityHome.class);
    // The same number serves as key and value: args[1] of 41 creates key 41 with value 41, which
    // the found line reports.
    entities.create(args[1], Integer.parseInt(args[1]));
    TestEntity found = entities.findByPrimaryKey(args[1]);
    System.out.println("found " + found.getValue());
    System.out.println("identical " + found.isIdentical(entities.findByPrimaryKey(args[1])));
    // A newly created entity keyed args[1] + "0" (410 for 41) must not be identical to the found
    // one.
    System.out.println("other " + found.isIdentical(entities.create(args[1] + "0", 0)));
  }

  @Test
  public void anRMIIIOPClientCallsAStatelessAndAnEntityBean() throws Exception
  {
    // Removes the class path entries ending in test-classes, so the server cannot load the beans
    // from the tests' class path.
    String serverClassPath = Arrays.stream(RunningServer.CLASS_PATH.split(File.pathSeparator)).filter(p -> !p.endsWith("test-classes"))
      .collect(Collectors.joining(File.pathSeparator));
    // These options come before the main class, so the filtered -cp and the system property are
    // passed to the server JVM.
    try (RunningServer server = new RunningServer(new String[] { "-cp", serverClassPath, "-DGenerateIIOP=true" }, home -> {
      Path beans = home.resolve("apps/iiop/beans/com/dorbevel/server/ejb");
      Files.createDirectories(beans);
      // Copies the home, remote and bean classes of both beans from target/test-classes, resolved
      // against the test's working directory.
      for (String bean : new String[] { "TestHome", "TestRemote", "TestBean", "TestEntityHome", "TestEntity", "TestEntityBean" })
        Files.copy(Paths.get("target/test-classes/com/dorbevel/server/ejb", bean + ".class"), beans.resolve(bean + ".class"));
      Path config = home.resolve("config");
      // Registers the application with IIOP enabled, plus the sep.xml listener config, just before
      // the closing tag of server.xml.
      EJBServerTest.replace(config.resolve("server.xml"), "</application-server>",
        "<application name=\"iiop\" path=\"../apps/iiop\" enable-iiop=\"true\" />\n<sep-config path=\"./sep.xml\" />\n</application-server>");
      EJBServerTest.replace(config.resolve("application.xml"), "<web-module", "<data-sources path=\"data-sources.xml\" />\n\t<web-module");
      // The Derby database lives under the server's temporary home and create=true makes it on
      // first connection, so each run starts empty.
      EJBServerTest.write(config.resolve("data-sources.xml"), "<?xml version=\"1.0\"?>\n<data-sources><data-source class=\"com.dorbevel.sql.DriverManagerDataSource\" name=\"Derby\" location=\"jdbc/DerbyCoreDS\""
        + " xa-location=\"jdbc/xa/DerbyXADS\" ejb-location=\"jdbc/DerbyDS\" connection-driver=\"org.apache.derby.jdbc.EmbeddedDriver\" url=\"jdbc:derby:" + home.resolve("db") + ";create=true\""
        + " schema=\"database-schemas/derby.xml\" /></data-sources>");
      EJBServerTest.write(config.resolve("sep.xml"), "<?xml version=\"1.0\"?>\n<iiop-server host=\"localhost\" port=\"5556\" />");
      EJBServerTest.write(home.resolve("apps/iiop/META-INF/application.xml"), "<?xml version=\"1.0\"?>\n<application><display-name>iiop</display-name><module><ejb>beans</ejb></module></application>");
      EJBServerTest.write(home.resolve("apps/iiop/beans/META-INF/ejb-jar.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">\n"
        + "<ejb-jar><enterprise-beans><session><ejb-name>Stateless</ejb-name><home>" + TestHome.class.getName() + "</home><remote>" + TestRemote.class.getName()
        + "</remote><ejb-class>" + TestBean.class.getName() + "</ejb-class><session-type>Stateless</session-type><transaction-type>Container</transaction-type></session>"
        + "<entity><ejb-name>Entity</ejb-name><home>" + TestEntityHome.class.getName() + "</home><remote>" + TestEntity.class.getName() + "</remote><ejb-class>" + TestEntityBean.class.getName()
        + "</ejb-class><persistence-type>Container</persistence-type><prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant><cmp-version>2.x</cmp-version>"
        + "<abstract-schema-name>TestEntity</abstract-schema-name><cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>value</field-name></cmp-field><primkey-field>id</primkey-field>"
        + "<query><query-method><method-name>findByValue</method-name><method-params><method-param>int</method-param></method-params></query-method><ejb-ql>SELECT OBJECT(e) FROM TestEntity e WHERE e.value = ?1</ejb-ql></query></entity>"
        + "</enterprise-beans><assembly-descriptor><container-transaction><method><ejb-name>Entity</ejb-name><method-name>*</method-name></method><trans-attribute>Required</trans-attribute></container-transaction></assembly-descriptor></ejb-jar>");
    }))
    {
      // The client runs in the server's home with the full test class path, so it has the bean
      // interfaces that the server's own path lacks.
      Process client = RunningServer.java(server.home.toFile(), IIOPServerTest.class.getName(), "corbaname::localhost:5556#iiop/Stateless", "41",
        "corbaname::localhost:5556#iiop/Unbound", "corbaname::localhost:5556#iiop/Entity");
      // Waits up to 60 seconds for the client to finish. Its stderr is merged into the output that
      // is read afterwards.
      assertTrue(client.waitFor(60, TimeUnit.SECONDS));
      String output = new String(client.getInputStream().readAllBytes());
      assertTrue(output + server.output(), output.contains("sum 41"));
      // NotFound comes from the stack trace that main prints for the unbound name.
      assertTrue(output, output.contains("org.omg.CosNaming.NamingContextPackage.NotFound"));
      assertTrue(output + server.output(), output.contains("found 41"));
      assertTrue(output + server.output(), output.contains("identical true") && output.contains("other false"));
    }
  }
}
