package com.dorbevel.server;

import java.util.ArrayList;
import java.util.Enumeration;

import oracle.dms.instrument.NounIntf;

/**
 * Facts about this server instance as given by the process manager that started it (system
 * properties): instance id, cluster node id, ports.
 */
public class OC4JServer
{
  public static boolean ejbClusterDebug = Boolean.getBoolean("ejb.cluster.debug");
  /**
   * 0 means unset; getNodeId then makes one on first use.
   */
  private static long nodeId = Long.getLong("oracle.oc4j.nodeid", 0).longValue();
  private static NounIntf opmnNoun;

  /** The instance name under the process manager, null when started stand-alone. */
  public static String getInstanceId()
  {
    return System.getProperty("oracle.oc4j.instancename");
  }

  public static boolean getOPMNEnabled()
  {
    // "true" in any case enables it; unset or any other value gives false.
    return "true".equalsIgnoreCase(System.getProperty("OPMN"));
  }

  public static synchronized long getNodeId()
  {
    // Millis shifted left 16 bits, XOR an identity hash: time 1 gives 65536 before the XOR.
    // Synchronized so concurrent callers get the same id.
    if (nodeId == 0) nodeId = (System.currentTimeMillis() << 16) ^ new Object().hashCode();
    return nodeId;
  }

  public static synchronized void setNodeId(long id)
  {
    nodeId = id;
  }

  /** Names of the ports given as port.NAME system properties. */
  public static ArrayList getPortNameList()
  {
    ArrayList names = new ArrayList();
    for (Enumeration e = System.getProperties().propertyNames(); e.hasMoreElements();)
    {
      String name = (String) e.nextElement();
      // "port.http" yields "http"; substring(5) drops the "port." prefix.
      if (name.startsWith("port.")) names.add(name.substring(5));
    }
    return names;
  }

  public static synchronized NounIntf getOpmnNoun()
  {
    // Created on first call only; synchronized so a single noun is ever created.
    if (opmnNoun == null) opmnNoun = ApplicationServer.nounFactory().create("/oc4j/opmn");
    return opmnNoun;
  }
}
