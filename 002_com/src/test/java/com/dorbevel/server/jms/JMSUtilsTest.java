/*
 * Runs the JMSUtils and Knobs main methods in child JVMs with no server running. The tests check
 * exit codes and printed text for selector checking, usage errors and the knob listing.
 */
package com.dorbevel.server.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevel.server.RunningServer;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The JMSUtils and Knobs command lines without a server. */
public class JMSUtilsTest
{
  /**
   * run drains the output before waitFor, then asserts the exit code with the output as the
   * failure message; it returns the output for further checks.
   */
  static String run(int exit, Class main, String... args) throws Exception
  {
    Process p = RunningServer.java(null, main.getName(), args);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.getInputStream().transferTo(out);
    assertEquals(out.toString("UTF-8"), exit, p.waitFor());
    return out.toString("UTF-8");
  }

  @Test
  public void checkPrintsTheCanonicalSelectorAndRejectsABadOne() throws Exception
  {
    // The second expression holds the same two conditions in the other order and case. The check
    // reports them not equal because the canonical form keeps operand order.
    String out = run(0, JMSUtils.class, "check", "-selector", "color = 'red' and n between 1 and 5", "n BETWEEN 1 AND 5 AND color='red'");
    assertTrue(out, out.startsWith(DorbevelConnectionMetaData.ID));
    assertTrue(out, out.contains("canonical:  \"((color = 'red') AND (n BETWEEN 1 AND 5))\""));
    assertTrue(out, out.contains("idempotent: false") && out.contains("equal:      false"));
    // A selector that tests no property is reported idempotent, unlike the property selector
    // above.
    assertTrue(run(0, JMSUtils.class, "check", "-selector", "1 = 1").contains("idempotent: true"));
    // An invalid selector still exits 0; the exception's name appears in the output.
    assertTrue(run(0, JMSUtils.class, "check", "-selector", "color = ").contains("InvalidSelectorException"));
  }

  @Test
  public void usageErrorsExitWithOne() throws Exception
  {
    assertTrue(run(1, JMSUtils.class).contains("Usage: JMSUtils"));
    assertTrue(run(1, JMSUtils.class, "check").contains("check requires a non-null `-selector'"));
    // -port comes before the command; with no server running, the unknown command name is rejected
    // with exit 1.
    assertTrue(run(1, JMSUtils.class, "-port", "9127", "frobnicate").contains("unknown command `frobnicate'"));
  }

  @Test
  public void knobsPrintsTheIdAndTheKnobs() throws Exception
  {
    String out = run(0, Knobs.class);
    // The output must begin with the connection metadata ID and list the serverPoll JVM property
    // knob.
    assertTrue(out, out.startsWith(DorbevelConnectionMetaData.ID) && out.contains("JVM property:  oc4j.jms.serverPoll"));
  }
}
