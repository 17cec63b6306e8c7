package com.dorbevel.server.ejb;

import static org.junit.Assert.assertTrue;

import com.dorbevel.server.RunningServer;
import com.oracle.iiop.server.IIOPUtil;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.rmi.PortableRemoteObject;

import org.junit.Test;

/** A stateless bean of an application with enable-iiop="true", called by an RMI-IIOP client in its own JVM. */
public class IIOPServerTest
{
  /** The client: looks the home up at args[0] (corbaname::host:port#application/ejb-name), adds args[1], then looks up args[2]. */
  public static void main(String[] args) throws Exception
  {
    org.omg.CORBA.ORB orb = IIOPUtil.getClientORB(true);
    TestHome home = (TestHome) PortableRemoteObject.narrow(orb.string_to_object(args[0]), TestHome.class);
    System.out.println("sum " + home.create().add(Integer.parseInt(args[1])));
    try
    {
      orb.string_to_object(args[2]);
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
    }
  }

  @Test
  public void anRMIIIOPClientCallsAStatelessBean() throws Exception
  {
    try (RunningServer server = new RunningServer(new String[] { "-DGenerateIIOP=true" }, home -> {
      Path config = home.resolve("config");
      EJBServerTest.replace(config.resolve("server.xml"), "</application-server>",
        "<application name=\"iiop\" path=\"../apps/iiop\" enable-iiop=\"true\" />\n<sep-config path=\"./sep.xml\" />\n</application-server>");
      EJBServerTest.write(config.resolve("sep.xml"), "<?xml version=\"1.0\"?>\n<iiop-server host=\"localhost\" port=\"5556\" />");
      EJBServerTest.write(home.resolve("apps/iiop/META-INF/application.xml"), "<?xml version=\"1.0\"?>\n<application><display-name>iiop</display-name><module><ejb>beans</ejb></module></application>");
      EJBServerTest.write(home.resolve("apps/iiop/beans/META-INF/ejb-jar.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">\n"
        + "<ejb-jar><enterprise-beans><session><ejb-name>Stateless</ejb-name><home>" + TestHome.class.getName() + "</home><remote>" + TestRemote.class.getName()
        + "</remote><ejb-class>" + TestBean.class.getName() + "</ejb-class><session-type>Stateless</session-type><transaction-type>Container</transaction-type></session></enterprise-beans></ejb-jar>");
    }))
    {
      Process client = RunningServer.java(server.home.toFile(), IIOPServerTest.class.getName(), "corbaname::localhost:5556#iiop/Stateless", "41",
        "corbaname::localhost:5556#iiop/Unbound");
      assertTrue(client.waitFor(60, TimeUnit.SECONDS));
      String output = new String(client.getInputStream().readAllBytes());
      assertTrue(output + server.output(), output.contains("sum 41"));
      assertTrue(output, output.contains("org.omg.CosNaming.NamingContextPackage.NotFound"));
    }
  }
}
