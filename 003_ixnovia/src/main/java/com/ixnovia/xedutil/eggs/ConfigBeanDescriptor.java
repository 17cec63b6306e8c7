/*
 * Indexes a bean's properties by plain name and by "namespace:name", in insertion order. Any
 * property without a namespace gets the descriptor id assigned as its namespace, so the passed
 * objects are changed. With duplicate plain names the two indexes differ. For example, "port" in
 * namespaces "db:a" and "db:b" gives two entries in propInfosNS but one in propInfos, where the
 * later one wins.
 */
package com.ixnovia.xedutil.eggs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
* Describes a set of properties that a ConfigBean has.
*/
public class ConfigBeanDescriptor extends DefaultExtendable implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<String, ConfigBeanProperty> propInfos = new LinkedHashMap<String, ConfigBeanProperty>();
	private final Map<String, ConfigBeanProperty> propInfosNS = new LinkedHashMap<String, ConfigBeanProperty>();
	private final String name;

	/**
	 * Constructs a new ConfigBeanDescriptor
	 *
	 * @param propInfo all properties of the bean
	 * @param descriptorId the descriptor name, also used as namespace for properties without one
	 */
	public ConfigBeanDescriptor(final ConfigBeanProperty[] propInfo, String descriptorId) {
		super();
		for (ConfigBeanProperty propInfo1 : propInfo) {
			if (propInfo1.getNamespace() == null) {
				propInfo1.setNamespace(descriptorId);
			}
			propInfos.put(propInfo1.getName(), propInfo1);
			propInfosNS.put(propInfo1.getNamespace()+':'+propInfo1.getName(), propInfo1);
		}
		this.name = descriptorId;
	}

	public ConfigBeanProperty[] getPropertyInfos() {
		// The result is taken from the namespaced index, so it can hold more entries than
		// getPropertyNames when plain names repeat.
		if (propInfosNS == null) {
			return propInfos.values().toArray(new ConfigBeanProperty[propInfos.values().size()]);
		} else {
			return propInfosNS.values().toArray(new ConfigBeanProperty[propInfosNS.values().size()]);
		}
	}

	public String[] getPropertyNames() {
		return propInfos.keySet().toArray(new String[propInfos.keySet().size()]);
	}

	public Collection<String> getPropertyNamesAsSet() {
		return Collections.unmodifiableSet(propInfos.keySet());
	}

	public ConfigBeanProperty getPropertyInfo(String name) {
		return propInfos.get(name);
	}
	public ConfigBeanProperty getPropertyInfo(String namespace, String name) {
		return propInfosNS.get(namespace+':'+name);
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		// Based only on the name, so descriptors with equal names share a hash.
		return name.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}

}
