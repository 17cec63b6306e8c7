/*
 * Writes an ejb-jar.xml with one session bean, a relation, a security role, a method permission
 * and a client jar into a temporary module folder. EJBPackage reads it back through a naming
 * context on that folder and writes it out again. Checks on the written text, with all whitespace
 * removed, confirm that the permission, the relation with its cmr-field, and the client jar all
 * survive the round trip.
 */
package com.dorbevel.server.ejb.deployment;

import static org.junit.Assert.assertTrue;

import com.dorbevel.naming.ContextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** An ejb-jar.xml read from a module folder and written back out. */
public class EJBPackageTest
{
  @Test
  public void writtenDescriptorKeepsPermissionsRelationsAndClientJar() throws Exception
  {
    // The temporary folder stands in for a deployed module directory with its META-INF.
    Path module = Files.createTempDirectory("beans");
    Files.createDirectories(module.resolve("META-INF"));
    // The relation and permission name bean A, which is not among the declared beans; only session
    // S is declared.
    Files.writeString(module.resolve("META-INF/ejb-jar.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">\n"
      + "<ejb-jar><enterprise-beans><session><ejb-name>S</ejb-name><home>x.SHome</home><remote>x.S</remote><ejb-class>x.SBean</ejb-class><session-type>Stateless</session-type>"
      + "<transaction-type>Container</transaction-type></session></enterprise-beans>"
      + "<relationships><ejb-relation><ejb-relationship-role><ejb-relationship-role-name>parent</ejb-relationship-role-name><multiplicity>One</multiplicity>"
      + "<relationship-role-source><ejb-name>A</ejb-name></relationship-role-source><cmr-field><cmr-field-name>children</cmr-field-name><cmr-field-type>java.util.Collection</cmr-field-type></cmr-field></ejb-relationship-role>"
      + "<ejb-relationship-role><ejb-relationship-role-name>child</ejb-relationship-role-name><multiplicity>Many</multiplicity><relationship-role-source><ejb-name>A</ejb-name></relationship-role-source>"
      + "</ejb-relationship-role></ejb-relation></relationships>"
      + "<assembly-descriptor><security-role><role-name>users</role-name></security-role><method-permission><role-name>users</role-name><method><ejb-name>A</ejb-name><method-name>*</method-name></method></method-permission>"
      + "</assembly-descriptor><ejb-client-jar>client.jar</ejb-client-jar></ejb-jar>");
    // The module is read through a context built from the folder's file URL.
    EJBPackage ejbPackage = new EJBPackage(null, "beans", ContextUtils.getContext(module.toUri().toURL(), false));
    // Loads the descriptor; writeConfig below writes what this read.
    ejbPackage.init();
    StringWriter written = new StringWriter();
    // An auto-flushing PrintWriter, so the StringWriter holds all output once writeConfig returns.
    ejbPackage.writeConfig(new PrintWriter(written, true));
    // Removing every whitespace run makes the checks independent of indentation and line breaks in
    // the written XML.
    String xml = written.toString().replaceAll("\\s+", "");
    assertTrue(xml, xml.contains("<method-permission><role-name>users</role-name><method><ejb-name>A</ejb-name><method-name>*</method-name></method></method-permission>"));
    assertTrue(xml, xml.contains("<relationships><ejb-relation><ejb-relationship-role><ejb-relationship-role-name>parent</ejb-relationship-role-name><multiplicity>One</multiplicity>"));
    // The cmr-field with its Collection type must stay inside the parent role.
    assertTrue(xml, xml.contains("<cmr-field><cmr-field-name>children</cmr-field-name><cmr-field-type>java.util.Collection</cmr-field-type></cmr-field>"));
    assertTrue(xml, xml.contains("<ejb-relationship-role-name>child</ejb-relationship-role-name><multiplicity>Many</multiplicity>"));
    // The client jar must be written after the assembly-descriptor, as the last element.
    assertTrue(xml, xml.contains("</assembly-descriptor><ejb-client-jar>client.jar</ejb-client-jar></ejb-jar>"));
  }
}
