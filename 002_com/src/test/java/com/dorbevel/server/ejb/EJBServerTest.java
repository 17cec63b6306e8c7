/*
 * Starts one server for the whole class, with a test application written into its home. The
 * application has an EJB module of five session beans and two CMP entities over an embedded Derby
 * data source, a web module, and a client jar whose Class-Path names a library jar. Tests look up
 * beans through one shared InitialContext. Its JNDI settings are system properties, so handles and
 * later contexts reach the same server. After all tests, restart shuts the server down while a
 * call is still pending. It then starts a second server on a copy of the home and checks that the
 * deployment, the stored entities and bean ids behave across the two runs.
 */
package com.dorbevel.server.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.RunningServer;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.rmi.DorbevelRemote;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.ejb.DuplicateKeyException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.transaction.TransactionRequiredException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Session and entity beans of an application deployed in the running server, called by a client over ORMI. */
public class EJBServerTest
{
  /**
   * The one server for every test; restart closes it and copies its home to seed the second run.
   */
  static RunningServer server;
  /**
   * Built at the end of start, after the system properties are set, and shared by every lookup in
   * the tests.
   */
  static Context context;

  /**
   * Creates any missing parent directories first, so descriptors can go into application folders
   * that don't exist yet; ORVectorTest uses it too.
   */
  static void write(Path file, String text) throws Exception
  {
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }

  /**
   * Replaces every occurrence by plain string matching; if from is absent, the file is rewritten
   * unchanged and the setting is silently left out.
   */
  static void replace(Path file, String from, String to) throws Exception
  {
    Files.writeString(file, Files.readString(file).replace(from, to));
  }

  /**
   * Every session bean shares TestHome, TestRemote and TestBean and differs only by name and
   * session-type. Each gets the local ref ejb/Local linked to Entity, through which valueOf
   * reaches entities.
   */
  static String session(String name, String type)
  {
    return "<session><ejb-name>" + name + "</ejb-name><home>" + TestHome.class.getName() + "</home><remote>" + TestRemote.class.getName()
      + "</remote><ejb-class>" + TestBean.class.getName() + "</ejb-class><session-type>" + type + "</session-type><transaction-type>Container</transaction-type>"
      + "<ejb-local-ref><ejb-ref-name>ejb/Local</ejb-ref-name><ejb-ref-type>Entity</ejb-ref-type><local-home>" + TestEntityLocalHome.class.getName() + "</local-home><local>"
      + TestEntityLocal.class.getName() + "</local><ejb-link>Entity</ejb-link></ejb-local-ref></session>";
  }

  /**
   * The lambda fills in the home before the server runs: config edits, then the application's
   * descriptors and jars under apps/test.
   */
  @BeforeClass
  public static void start() throws Exception
  {
    server = new RunningServer(home -> {
      Path config = home.resolve("config");
      // Registers application test at ../apps/test, a path relative to the config folder, so it
      // resolves to home/apps/test.
      replace(config.resolve("server.xml"), "</application-server>", "<application name=\"test\" path=\"../apps/test\" />\n</application-server>");
      // Activates the admin principal with password secret, the credentials the client properties
      // below use.
      replace(config.resolve("principals.xml"), "deactivated=\"true\"", "password=\"secret\"");
      replace(config.resolve("default-web-site.xml"), "</web-site>", "<web-app application=\"test\" name=\"web\" root=\"/test\" />\n</web-site>");
      // Adds the data-sources file to application.xml by inserting it just before the existing
      // web-module element.
      replace(config.resolve("application.xml"), "<web-module", "<data-sources path=\"data-sources.xml\" />\n\t<web-module");
      // create=true makes Derby build the database under home/db on first connection; the same
      // folder is copied with the rest of the home in restart.
      write(config.resolve("data-sources.xml"), "<?xml version=\"1.0\"?>\n<data-sources><data-source class=\"com.dorbevel.sql.DriverManagerDataSource\" name=\"Derby\" location=\"jdbc/DerbyCoreDS\""
        + " xa-location=\"jdbc/xa/DerbyXADS\" ejb-location=\"jdbc/DerbyDS\" connection-driver=\"org.apache.derby.jdbc.EmbeddedDriver\" url=\"jdbc:derby:" + home.resolve("db") + ";create=true\""
        + " schema=\"database-schemas/derby.xml\" /></data-sources>");
      // Three modules: the beans folder as EJB module, client.jar as Java client module, and the
      // web folder at /test.
      write(home.resolve("apps/test/META-INF/application.xml"), "<?xml version=\"1.0\"?>\n<application><display-name>test</display-name><module><ejb>beans</ejb></module><module><java>client.jar</java></module>"
        + "<module><web><web-uri>web</web-uri><context-root>/test</context-root></web></module></application>");
      // lib.jar holds one empty entry; aClientsJarIsDownloadedOverTheRmiPort compares its bytes on
      // disk with those the server sends.
      try (JarOutputStream lib = new JarOutputStream(Files.newOutputStream(home.resolve("apps/test/lib.jar"))))
      {
        lib.putNextEntry(new JarEntry("lib.txt"));
      }
      Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      // Class-Path names lib.jar relative to client.jar, so it belongs to the client module; the
      // download test asks for it by this name.
      manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "lib.jar");
      try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(home.resolve("apps/test/client.jar")), manifest))
      {
        // TestClient's expected output in anApplicationClientGetsItsEnvironment depends on these
        // two env entries (greeting=hello, count=42) and on ejb/Calc linking to the Calc bean.
        jar.putNextEntry(new JarEntry("META-INF/application-client.xml"));
        jar.write(("<?xml version=\"1.0\"?>\n<application-client><display-name>client</display-name>"
          + "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-type>java.lang.String</env-entry-type><env-entry-value>hello</env-entry-value></env-entry>"
          + "<env-entry><env-entry-name>count</env-entry-name><env-entry-type>java.lang.Integer</env-entry-type><env-entry-value>42</env-entry-value></env-entry>"
          + "<ejb-ref><ejb-ref-name>ejb/Calc</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type><home>" + TestHome.class.getName() + "</home><remote>" + TestRemote.class.getName()
          + "</remote><ejb-link>Calc</ejb-link></ejb-ref></application-client>").getBytes());
      }
      write(home.resolve("apps/test/web/WEB-INF/web.xml"), "<?xml version=\"1.0\"?>\n<web-app></web-app>");
      // The file servesTheApplicationsWebModule fetches as /test/hello.txt.
      write(home.resolve("apps/test/web/hello.txt"), "hello");
      // Mandatory's add requires a caller transaction, and Short is the stateful bean given a
      // timeout below. Both entities have String key id and findByValue in EJB-QL. All their
      // methods are Required, so each remote call on them runs in its own container transaction.
      write(home.resolve("apps/test/beans/META-INF/ejb-jar.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">\n"
        + "<ejb-jar><enterprise-beans>" + session("Stateless", "Stateless") + session("Stateful", "Stateful") + session("Mandatory", "Stateless") + session("Calc", "Stateless") + session("Short", "Stateful")
        + "<entity><ejb-name>Entity</ejb-name><home>" + TestEntityHome.class.getName() + "</home><remote>" + TestEntity.class.getName() + "</remote><local-home>" + TestEntityLocalHome.class.getName() + "</local-home><local>" + TestEntityLocal.class.getName() + "</local><ejb-class>" + TestEntityBean.class.getName()
        + "</ejb-class><persistence-type>Container</persistence-type><prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant><cmp-version>2.x</cmp-version>"
        + "<abstract-schema-name>TestEntity</abstract-schema-name><cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>value</field-name></cmp-field><primkey-field>id</primkey-field>"
        + "<query><query-method><method-name>findByValue</method-name><method-params><method-param>int</method-param></method-params></query-method><ejb-ql>SELECT OBJECT(e) FROM TestEntity e WHERE e.value = ?1</ejb-ql></query></entity>"
        + "<entity><ejb-name>Modified</ejb-name><home>" + TestEntityHome.class.getName() + "</home><remote>" + TestEntity.class.getName() + "</remote><ejb-class>" + ModifiedEntityBean.class.getName()
        + "</ejb-class><persistence-type>Container</persistence-type><prim-key-class>java.lang.String</prim-key-class><reentrant>False</reentrant><cmp-version>2.x</cmp-version>"
        + "<abstract-schema-name>ModifiedEntity</abstract-schema-name><cmp-field><field-name>id</field-name></cmp-field><cmp-field><field-name>value</field-name></cmp-field><primkey-field>id</primkey-field>"
        + "<query><query-method><method-name>findByValue</method-name><method-params><method-param>int</method-param></method-params></query-method><ejb-ql>SELECT OBJECT(e) FROM ModifiedEntity e WHERE e.value = ?1</ejb-ql></query></entity>"
        + "</enterprise-beans><assembly-descriptor><container-transaction><method><ejb-name>Mandatory</ejb-name><method-name>add</method-name></method><trans-attribute>Mandatory</trans-attribute></container-transaction>"
        + "<container-transaction><method><ejb-name>Entity</ejb-name><method-name>*</method-name></method><method><ejb-name>Modified</ejb-name><method-name>*</method-name></method><trans-attribute>Required</trans-attribute></container-transaction></assembly-descriptor></ejb-jar>");
      // Gives Short a timeout of 1; statefulSessionsTimeOut lets the bean idle 4 seconds and
      // expects it gone, while Stateful keeps the default.
      write(home.resolve("apps/test/beans/META-INF/orion-ejb-jar.xml"), "<?xml version=\"1.0\"?>\n<orion-ejb-jar><enterprise-beans><session-deployment name=\"Short\" timeout=\"1\" /></enterprise-beans></orion-ejb-jar>");
    });
    // the client's JNDI settings as system properties, so that handles find the server too
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.dorbevel.server.rmi.RMIInitialContextFactory");
    // ORMI on localhost port 23791, naming application test; aClientsJarIsDownloadedOverTheRmiPort
    // opens the same port directly.
    System.setProperty(Context.PROVIDER_URL, "ormi://localhost:23791/test");
    System.setProperty(Context.SECURITY_PRINCIPAL, "admin");
    System.setProperty(Context.SECURITY_CREDENTIALS, "secret");
    // Created only after the properties are set, because InitialContext reads them as its
    // environment.
    context = new InitialContext();
  }

  /** The id of a bean on the connection it came over. */
  static long id(Object bean)
  {
    // Works only on proxies that are DorbevelRemote; any other object fails the cast with
    // ClassCastException.
    return ((DorbevelRemote) bean).getInvocationHandler().id;
  }

  /**
   * A restart on the same files reuses the stored deployment and finds the stored entities. A call in progress as the server shuts down fails.
   * The client's connection reconnects to the new run, and the beans of the earlier run that the client collects then release nothing there,
   * where their ids name other beans.
   */
  @AfterClass
  public static void restart() throws Exception
  {
    // Twenty stateless beans of the first run, kept reachable until the second run is up, so that
    // their ids can be read there and their release happens only afterwards.
    List<TestRemote> earlier = new ArrayList<>();
    // Assigned inside the try; it is read after the finally only if the try completed, so it is
    // assigned by then.
    FutureTask<Integer> unanswered;
    try
    {
      ((TestEntityHome) context.lookup("Entity")).create("kept", 5);
      for (int i = 0; i < 20; i++)
        earlier.add(create("Stateless"));
      TestRemote bean = create("Stateless");
      // The call runs on its own thread, so the main thread can close the server while the call is
      // still in progress a second later.
      new Thread(unanswered = new FutureTask<>(() -> bean.add(5000))).start();
      Thread.sleep(1000);
    }
    finally
    {
      // In finally, so a failure while setting up still shuts the first server down.
      server.close();
    }
    // a call that the server leaves unanswered as it shuts down fails
    try
    {
      // get blocks until the call ends; any answer means the server replied although it was
      // shutting down, and the test fails.
      fail("answered " + unanswered.get());
    }
    catch (ExecutionException e)
    {
      // The call must fail with a RemoteException as the cause, not just any exception.
      assertTrue(e.getCause().toString(), e.getCause() instanceof RemoteException);
    }
    Path old = server.home;
    // Copies every regular file of the old home to the same relative path in the new one, creating
    // directories as needed; empty directories are not copied.
    try (RunningServer again = new RunningServer(home -> {
      try (Stream<Path> paths = Files.walk(old))
      {
        for (Path p : (Iterable<Path>) paths::iterator)
          if (!Files.isDirectory(p))
          {
            Path copy = home.resolve(old.relativize(p).toString());
            Files.createDirectories(copy.getParent());
            Files.copy(p, copy, StandardCopyOption.REPLACE_EXISTING);
          }
      }
    }))
    {
      // No Auto-deploying in the output means the copied deployment was reused, not redone.
      assertFalse(again.output(), again.output().contains("Auto-deploying"));
      // A fresh InitialContext picks up the same system properties; the entity kept with value 5
      // before shutdown is read back from the copied database.
      assertEquals(5, ((TestEntityHome) new InitialContext().lookup("Entity")).findByPrimaryKey("kept").getValue());
      Set<Long> ids = new HashSet<>();
      for (TestRemote bean : earlier)
        ids.add(id(bean));
      TestHome home = (TestHome) new InitialContext().lookup("Stateless");
      TestRemote bean = home.create();
      // Creates new beans until one carries an id that some earlier bean also carries, and gives
      // up after 5000 tries. That bean is the one the earlier proxies' release must not touch.
      for (int i = 0; !ids.contains(id(bean)); i++)
      {
        assertTrue("no bean of the new run has an id of the earlier one", i < 5000);
        bean = home.create();
      }
      // Drops the only references to the earlier proxies; gc and runFinalization only request
      // collection, and the sleep gives any release time to reach the server.
      earlier = null;
      System.gc();
      System.runFinalization();
      Thread.sleep(2000);
      // The bean sharing an id still answers: a fresh stateless bean adding 3 returns 3.
      assertEquals(3, bean.add(3));
    }
    finally
    {
      // Clears the JNDI properties even on failure, so later test classes in the same JVM don't
      // inherit them.
      for (String name : new String[] { Context.INITIAL_CONTEXT_FACTORY, Context.PROVIDER_URL, Context.SECURITY_PRINCIPAL, Context.SECURITY_CREDENTIALS })
        System.clearProperty(name);
    }
  }

  /** The client module runs in a JVM of its own from the directory the server generated for it, with the user added to its jndi.properties, and ends. */
  @Test
  public void anApplicationClientGetsItsEnvironment() throws Exception
  {
    Path client = server.home.resolve("apps/test/client");
    // Appends the credentials after whatever the server wrote to the generated file.
    Files.writeString(client.resolve("jndi.properties"), "java.naming.security.principal=admin\njava.naming.security.credentials=secret\n", StandardOpenOption.APPEND);
    // Class path order is the generated client folder, then client.jar beside it, then the
    // server's own class path; the working directory is the server home. The add=4 in the expected
    // output matches the argument 4.
    Process main = RunningServer.javaOn(client + File.pathSeparator + client + ".jar" + File.pathSeparator + RunningServer.CLASS_PATH, server.home.toFile(), TestClient.class.getName(), "4");
    // waitFor returns false if the process has not ended within 60 seconds, which fails the test.
    assertTrue(main.waitFor(60, TimeUnit.SECONDS));
    // An exact match, so any extra or reordered line in the client's output fails the test.
    assertEquals("greeting=java.lang.String:hello\ncount=java.lang.Integer:42\nadd=4\nundeclared not found\n", new String(main.getInputStream().readAllBytes()));
    // the server releases the ended client's objects without an error in the application's log
    Thread.sleep(2000);
    // The application's log sits under the deployed application's META-INF folder.
    String log = Files.readString(server.home.resolve("apps/test/META-INF/application.log"));
    assertFalse(log, log.contains("releasing"));
  }

  /** A client that asks the RMI port by the codebase-download byte for a jar on the client module's Class-Path gets its bytes back. */
  @Test
  public void aClientsJarIsDownloadedOverTheRmiPort() throws Exception
  {
    try (Socket socket = new Socket("localhost", 23791))
    {
      // A 10-second read timeout makes a silent server fail the test instead of hanging it.
      socket.setSoTimeout(10000);
      // Written straight to the socket, so these bytes come before the header that the
      // ObjectOutputStream constructor writes next.
      socket.getOutputStream().write(new byte[] { -27, 13, 10, 13, 10 });
      ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
      // The request is the application name, the jar's path in it, and a long 0.
      out.writeUTF("test");
      out.writeUTF("lib.jar");
      out.writeLong(0);
      // ObjectOutputStream buffers its data, so without flush the server might never see the
      // request.
      out.flush();
      socket.getInputStream().readNBytes(9); // the server's protocol verification and version
      // The ObjectInputStream constructor reads the stream header, so it must be made only after
      // the 9 bytes before it are consumed.
      RemoteData jar = (RemoteData) new ObjectInputStream(socket.getInputStream()).readObject();
      assertTrue(Arrays.equals(Files.readAllBytes(server.home.resolve("apps/test/lib.jar")), jar.getData()));
    }
  }

  /**
   * Looks the home up by ejb-name in the shared context; each call creates a new bean.
   */
  static TestRemote create(String name) throws Exception
  {
    return ((TestHome) context.lookup(name)).create();
  }

  @Test
  public void looksUpCreatesAndCallsAStatelessBean() throws Exception
  {
    assertEquals(3, create("Stateless").add(3));
  }

  /** A standard client narrows the home it looked up. */
  @Test
  public void narrowsALookedUpHome() throws Exception
  {
    // Narrowing the looked-up home to TestHome must succeed before the cast.
    assertEquals(3, ((TestHome) PortableRemoteObject.narrow(context.lookup("Stateful"), TestHome.class)).create().add(3));
  }

  /** The web module of the application (named by its directory's path without a trailing '/') is served. */
  @Test
  public void servesTheApplicationsWebModule() throws Exception
  {
    // The web site is on port 8888, with the web module at root /test.
    try (InputStream in = new URL("http://localhost:8888/test/hello.txt").openStream())
    {
      assertEquals("hello", new String(in.readAllBytes(), "UTF-8"));
    }
  }

  @Test
  public void entityBeansArePersisted() throws Exception
  {
    // Keys used here differ from kept and m, which other tests store in the same database.
    TestEntityHome home = (TestEntityHome) context.lookup("Entity");
    home.create("a", 1).setValue(7);
    assertEquals(7, home.findByPrimaryKey("a").getValue());
    // session beans reach the entity through its local view, named in their java:comp/env
    assertEquals(7, create("Stateless").valueOf("a"));
    assertEquals(7, create("Stateful").valueOf("a"));
    // create returns a remote whose primary key is the id given.
    assertEquals("b", home.create("b", 7).getPrimaryKey());
    home.create("c", 8);
    // a and b both hold 7, while c holds 8.
    assertEquals(2, home.findByValue(7).size());
    // a system exception rolls back the transaction the container started for the call
    try { home.findByPrimaryKey("a").update(-1); fail(); }
    catch (RemoteException e) { }
    // After the failed update, a still has 7 and no row has -1, so nothing of update(-1) survived
    // the rollback.
    assertEquals(7, home.findByPrimaryKey("a").getValue());
    assertEquals(0, home.findByValue(-1).size());
    // Creating b again throws DuplicateKeyException, and the count of 2 shows the failed create
    // changed neither b nor the table.
    try { home.create("b", 1); fail(); }
    catch (DuplicateKeyException e) { }
    assertEquals(2, home.findByValue(7).size());
    // After remove, the finder for c throws ObjectNotFoundException rather than returning a stale
    // bean.
    home.findByPrimaryKey("c").remove();
    try { home.findByPrimaryKey("c"); fail(); }
    catch (ObjectNotFoundException e) { }
  }

  /** An entity bean with an isModified() method deploys, and its instances are created and found. */
  @Test
  public void entityWithIsModifiedIsCreatedAndFound() throws Exception
  {
    TestEntityHome home = (TestEntityHome) context.lookup("Modified");
    home.create("m", 6);
    assertEquals(6, home.findByPrimaryKey("m").getValue());
  }

  @Test
  public void statefulBeansKeepTheirOwnState() throws Exception
  {
    // Two separate stateful instances; each keeps its own running total.
    TestRemote a = create("Stateful"), b = create("Stateful");
    a.add(2);
    // a holds 2 + 3 = 5, while b starts from nothing and returns 1.
    assertEquals(5, a.add(3));
    assertEquals(1, b.add(1));
    // The handle leads back to the same instance, so adding 1 gives 6.
    assertEquals(6, ((TestRemote) a.getHandle().getEJBObject()).add(1));
    a.remove();
    // A removed stateful bean answers any later call with NoSuchObjectException.
    try { a.add(1); fail(); }
    catch (NoSuchObjectException e) { }
    // b is untouched by a's removal: 1 + 1 = 2.
    assertEquals(2, b.add(1));
  }

  /** A stateful bean idle past the timeout of its session-deployment is removed; one with the default timeout stays. */
  @Test
  public void statefulSessionsTimeOut() throws Exception
  {
    // Both beans are used once, so only the idle period decides which one survives.
    TestRemote idle = create("Short"), kept = create("Stateful");
    idle.add(1);
    kept.add(1);
    Thread.sleep(4000);
    try { idle.add(1); fail(); }
    catch (NoSuchObjectException e) { }
    // kept survived the same idle period with its total: 1 + 1 = 2.
    assertEquals(2, kept.add(1));
  }

  @Test
  public void beanExceptionsAndTransactionRulesReachTheClient() throws Exception
  {
    for (String name : new String[] { "Stateless", "Stateful" })
    {
      TestRemote bean = create(name);
      // add(-2) fails with a ParseException whose offset is -2, an application exception that
      // reaches the client as thrown.
      try { bean.add(-2); fail(); }
      catch (ParseException e) { assertEquals(-2, e.getErrorOffset()); }
      // For the stateful bean, 1 shows the failed add left its total at 0; a stateless call may
      // reach another instance, so its result is not checked.
      int total = bean.add(1);
      if (name.equals("Stateful")) assertEquals(1, total);
      // add(0) fails as a RemoteException whose message mentions zero, which is a system
      // exception.
      try { bean.add(0); fail(); }
      catch (RemoteException e) { assertTrue(e.getMessage(), e.getMessage().contains("zero")); }
      // a system exception discards the instance: a stateful bean is gone, a stateless one is replaced
      try { bean.add(1); assertEquals("Stateless", name); }
      catch (NoSuchObjectException e) { assertEquals("Stateful", name); }
    }
    // Calling Mandatory's add without a client transaction fails with
    // TransactionRequiredException.
    try { create("Mandatory").add(1); fail(); }
    catch (TransactionRequiredException e) { }
  }
}
