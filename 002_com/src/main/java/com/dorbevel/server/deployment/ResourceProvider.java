package com.dorbevel.server.deployment;

import java.util.Map;

import javax.naming.NamingException;

/**
 * A resource-provider of an application: makes outside resources available under
 * java:comp/resource/NAME/.
 */
public interface ResourceProvider
{
  /**
   * NAME in java:comp/resource/NAME/, where its resources appear.
   */
  void setName(String name);

  String getName();

  void init(Map properties) throws InstantiationException;

  /** The resource of that name, or null. */
  Object getResource(String name) throws NamingException;
}
