package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** flexmon, run as its user runs it, against the Spy of a running server. */
public class FlexmonServerTest
{
  /**
   * Completed requests of the default web app, under the name flexmon uses.
   */
  static final String REQUESTS = "/oc4j/default/WEBs/defaultWebApp/processRequest.completed";
  static RunningServer server;

  @BeforeClass
  public static void start() throws Exception
  {
    // AggreSpy collects from the Spy addresses that the -p properties file names.
    server = new RunningServer(home -> java.nio.file.Files.write(home.resolve("config/oc4j.properties"),
      "oracle.dms.spy.addresses=localhost:8888/Spy\n".getBytes("UTF-8")), "-p");
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.close();
  }

  /** flexmon's output; it must exit with 0. */
  static String flexmon(String... args) throws Exception
  {
    // Puts the Spy address first; ("-l") becomes {"-a", "localhost:8888/Spy", "-l"}.
    String[] all = Arrays.copyOf(new String[] { "-a", "localhost:8888/Spy" }, args.length + 2);
    System.arraycopy(args, 0, all, 2, args.length);
    Process p = RunningServer.java(new File("."), "flexmon", all);
    // Read to the end before waitFor, so a full output pipe cannot stall flexmon.
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  /** The listed name of the server's metric, prefixed by host and process. */
  static String listed(String metric) throws Exception
  {
    for (String line : flexmon("-l").split("\n"))
      if (line.endsWith(metric)) return line;
    throw new AssertionError(metric + " not listed");
  }

  /** The value flexmon shows for the listed metric. */
  static int value(String name) throws Exception
  {
    String out = flexmon("-c", "1", name);
    assertTrue(out, out.contains(name + "\t"));
    // Takes the field after the name and its tab: "name\t42\t..." gives 42.
    return Integer.parseInt(out.substring(out.indexOf(name + "\t")).split("\t")[1]);
  }

  @Test
  public void spyAndAggreSpyAnswerGets() throws Exception
  {
    assertTrue(ServerTest.get("http://localhost:8888/Spy?format=raw", 200).contains("/oc4j/default/WEBs/defaultWebApp [type=oc4j_context]"));
    assertTrue(ServerTest.get("http://localhost:8888/AggreSpy?format=raw", 200).contains("/oc4j/default/WEBs/defaultWebApp [type=oc4j_context]"));
  }

  @Test
  public void listsAndShowsTheServersMetrics() throws Exception
  {
    String name = listed(REQUESTS);
    // A listed name carries a host part and an OC4J:number part before the metric path.
    assertTrue(name, name.matches("/[^/]+/OC4J:\\d+/.*"));
    assertTrue(listed("/oc4j/Task Manager [1]/granularity.value").length() > 0);
    assertTrue(value(name) > 0);
  }

  @Test
  public void dumpsTheRawReport() throws Exception
  {
    String out = flexmon("-dump");
    assertTrue(out, out.contains("http://localhost:8888/Spy?format=raw&units=true&description=true&value=true\n"));
    assertTrue(out, out.contains("/oc4j/Task Manager [1] [type=oc4j_taskManager]\n    granularity.value:\t1000\tmilli-seconds\tgranularity\n"));
  }

  @Test
  public void resetsAMetric() throws Exception
  {
    String name = listed(REQUESTS);
    for (int i = 0; i < 5; i++)
      ServerTest.get("http://localhost:8888/", 200);
    // Over 5 after five more requests, and under 3 after the reset, which leaves room for requests
    // made in between.
    assertTrue(value(name) > 5);
    flexmon("-reset", REQUESTS);
    assertTrue(value(name) < 3);
  }

  /** Table mode, repeated: a table the server doesn't have stays asked for in each pass, so no other table is shown. */
  @Test
  public void repeatedTableModeShowsOnlyTheTablesAskedFor() throws Exception
  {
    String tables = flexmon("-t", "-l");
    assertTrue(tables, tables.contains("oc4j_context"));
    // Two passes one second apart; a table the server lacks must not widen the second pass.
    String out = flexmon("-t", "-c", "2", "-i", "1", "no_such_table");
    assertTrue(out, !out.contains("oc4j_context"));
  }
}
