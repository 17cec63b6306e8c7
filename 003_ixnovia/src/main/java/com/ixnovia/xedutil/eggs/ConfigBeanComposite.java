/*
 * Presents several component beans as one bean by recording, for each property, the component that
 * owns it in prop2bean. Writes go to the composite's own storage and then to the owning component,
 * while reads are served directly by the owning component. The map of aliases gives each property
 * a short name that is unique within the composite. A composite is built either around one core
 * bean, copying its values, or by merging components with an earlier composite; the merge assigns
 * namespaces and aliases before it seeds any values.
 */
package com.ixnovia.xedutil.eggs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps all bean properties of all underlying component beans
 *
 */
public class ConfigBeanComposite extends ConfigBean {
	private static final long serialVersionUID = -8727630665861027605L;
	private final List<ConfigBean> components;
	/**
	 * Property to owning component; each property maps to exactly one bean, the last one that
	 * declared it.
	 */
	private final Map<ConfigBeanProperty,ConfigBean> prop2bean;
	/**
	 * Alias to property. Several aliases may point to the same property, but any alias points to
	 * only one property.
	 */
	private Map<String,ConfigBeanProperty> aliases;

	private ConfigBeanComposite(ConfigBean core) {
		super(core.getDescriptor(), core.getId());
		components = Collections.singletonList(core);
		prop2bean = new HashMap<ConfigBeanProperty,ConfigBean>();
		aliases = new HashMap<String,ConfigBeanProperty>();
		for (ConfigBeanProperty prop : getDescriptor().getPropertyInfos()) {
			prop2bean.put(prop, core);
			Set<String> pals = PropertyAliases.get(prop,true).getAliases();
			for (String pal : pals) {
				aliases.put(pal, prop);
			}
			try {
				// setValue calls this.updateValue, so the value read from core is stored here and
				// also written back into core.
				prop.setValue(this, prop.getValue(core)); // init
			} catch (InvalidPropertyValueException e) {
				throw new IllegalStateException(e); // getValue(core) => valid value
			}
		}
	}

	private ConfigBeanComposite(ConfigBeanDescriptor desc, String id,
			Map<ConfigBeanProperty, ConfigBean> prop2bean,
			Collection<ConfigBean> components,
			Map<String, ConfigBeanProperty> aliases) {
		super(desc, id);
		this.components = new ArrayList<ConfigBean>(components);
		// The map is taken as given, not copied, unlike components and aliases.
		this.prop2bean = prop2bean;
		this.aliases = new HashMap<String, ConfigBeanProperty>(aliases);
	}

	@Override
	void updateValue(ConfigBeanProperty property, Object value) {
		// Stores the value in the composite first, then forwards it to the component that owns the
		// property.
		super.updateValue(property, value);
		ConfigBean componentBean = prop2bean.get(property);
		componentBean.updateValue(property, value);
	}

	@Override
	Object retrieveValue(ConfigBeanProperty property, String name) {
		// The property must be one registered in prop2bean, or there is no component to delegate
		// to.
		ConfigBean componentBean = prop2bean.get(property);
		return componentBean.retrieveValue(property, name);
	}

	public static ConfigBeanComposite create(ConfigBean core) {
		return new ConfigBeanComposite(core);
	}
	public static ConfigBeanComposite create(final ConfigBeanComposite core, 
			Collection<ConfigBean> components, String descriptorId, String beanId) {
		List<ConfigBeanProperty> allProps = new ArrayList();
        Map<ConfigBeanProperty, ConfigBean> prop2bean = new HashMap<ConfigBeanProperty, ConfigBean>();

        // The caller's collection is copied, so it is never modified. The core's components are
        // appended after the given ones.
        components = components != null ? new ArrayList<ConfigBean>(components) : new ArrayList<ConfigBean>();
        if (core != null) {
            components.addAll(core.components);
        }

		// With a core, its own alias map is used and extended by generateAlias, so new aliases
		// also appear in the core.
		final Map<String,ConfigBeanProperty> propAliases = core == null ? new HashMap<String,ConfigBeanProperty>() : core.aliases;

		for (ConfigBean b : components) {
			ConfigBeanProperty[] props = b.getDescriptor().getPropertyInfos();
			for (ConfigBeanProperty prop : props) {
				String ns = getBeanNamespace(b);
				// The namespace is set before the containsValue check and the map insert, because
				// property equality compares namespace as well as name.
				prop.setNamespace(ns);
				if (!propAliases.containsValue(prop)) {
					String alias = generateAlias(prop,propAliases);
					PropertyAliases.get(prop, true).getAliases().add(alias);
				}
				allProps.add(prop);
				prop2bean.put(prop, b);
			}
		}
		ConfigBeanDescriptor desc = new ConfigBeanDescriptor(
				allProps.toArray(new ConfigBeanProperty[allProps.size()]), 
				descriptorId);
		ConfigBeanComposite composite = new ConfigBeanComposite(desc, beanId, prop2bean, components, propAliases);

        // Calls updateValue directly, so the read-only, frozen and validation steps of setValue
        // are skipped during seeding.
        for (ConfigBeanProperty p : allProps) {
            ConfigBean bean = prop2bean.get(p);
            composite.updateValue(p, p.getValue(bean));
        }
		return composite;
	}
	public static String getBeanNamespace(ConfigBean b) {
		return b.getDescriptor().getName()+':'+b.getId();
	}
	public void setAlias(ConfigBeanProperty prop, String alias) {
		// Reassigning an alias to the property that already has it does nothing; claiming another
		// property's alias throws.
		if (aliases.containsKey(alias)) {
			if (aliases.get(alias) != prop) {
				throw new IllegalArgumentException(alias+" alias already exists for another property: "+prop.getNamespace()+':'+prop.getName());
			}
		} else {
			// The property's previous alias is dropped from this map and from the PropertyAliases
			// set before the new one is added.
			final String oldAlias = getAlias(prop);
			if (oldAlias != null) {
				aliases.remove(oldAlias);
			}
			PropertyAliases.get(prop,true).getAliases().remove(oldAlias);
			PropertyAliases.get(prop,true).getAliases().add(alias);
			aliases.put(alias, prop);

		}
	}
	public String getAlias(ConfigBeanProperty prop) {
		// Linear scan that compares by identity and returns the first match; which alias comes
		// first is unspecified when a property has several.
		for (Map.Entry<String,ConfigBeanProperty> entry : aliases.entrySet()) {
			if (entry.getValue() == prop) {
				return entry.getKey();
			}
		}
		return null;
	}
	private static String generateAlias(ConfigBeanProperty prop, Map<String,ConfigBeanProperty> propAliases) {
		String pname = prop.getName();
		String alias = prop.getName();
		// The counter is incremented before it is first used, so suffixes start at 2: if "port" is
		// taken, "port2" is tried, then "port3".
		int i=1;
		while (propAliases.containsKey(alias)) {
			i++;
			alias = pname+i;
		}
		propAliases.put(alias, prop);
		return alias;
	}
	/**
	 * Every value goes through setValue, so validation and freeze checks apply; a failure stops
	 * the loop, and values already copied stay set.
	 */
	public void update(ConfigBean other) throws InvalidPropertyValueException {
		for (ConfigBeanProperty p : other.getDescriptor().getPropertyInfos()) {
			p.setValue(this, p.getValue(other));
		}
	}
	public Map<String,ConfigBeanProperty> getAliases() {
		return Collections.unmodifiableMap(aliases);
	}
}
