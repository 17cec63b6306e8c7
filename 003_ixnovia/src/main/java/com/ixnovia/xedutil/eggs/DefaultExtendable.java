/*
 * Keeps extensions in a two-level map, keyed by extension name and then by instance name, and
 * creates each inner map the first time an instance is stored under that extension name. Lookups
 * for an extension name that was never stored return null or an empty collection.
 */
package com.ixnovia.xedutil.eggs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A default implementation of an extendable. Uses two-level map for extensions.
 *
 */
public class DefaultExtendable implements Extendable {
  private final Map<String,Map<String,Serializable>> extensions = new HashMap<String,Map<String,Serializable>>();
  private static final long serialVersionUID = -4842894016815470456L;

  public void extend(final String extensionName, final String instanceName, final Serializable extension) {
    Map<String,Serializable> instances =  extensions.get(extensionName);
    if(instances==null) {
      instances = new HashMap<String,Serializable>();
      extensions.put(extensionName,instances);
    }
    // Storing again under the same extension and instance name replaces the earlier value.
    instances.put(instanceName,extension);
  }

  public Serializable getExtension(final String extensionName, final String instanceName) {
    final Map<String,Serializable> instances =  extensions.get(extensionName);
    if(instances==null) return null;
    return instances.get(instanceName);
  }

  public Collection<String> getExtensionInstanceNames(final String extensionName) {
    final Map<String,Serializable> instances =  extensions.get(extensionName);
    if(instances==null) return Collections.emptySet();
    // This is the live key view of the inner map, so later extend calls show up in it.
    return instances.keySet();
  }

  public Collection<Serializable> getExtensionInstances(final String extensionName) {
    final Map<String,Serializable> instances =  extensions.get(extensionName);
    // Unknown extension names give an immutable empty collection, not a new map.
    if(instances==null) return Collections.emptySet();
    return instances.values();
  }

  public Collection<String> getExtensionNames() {
    return extensions.keySet();
  }

}
