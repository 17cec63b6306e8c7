/*
 * Holds at most one factory per concrete factory class and looks factories up by class or by the
 * value type they master. Registering a second instance of the same class replaces the first. load
 * obtains a fully configured register from an Assembler instead of building one from an array.
 */
package com.ixnovia.xedutil.eggs;

import com.ixnovia.xeddy.kernel.Assembler;
import com.ixnovia.xeddy.kernel.impl.scanner.URLArrayScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Register of configured factories used to create {@link ConfigBeanProperty}s from
 * annotated class getters {@link Property}.
 *
 */

public class ConfigBeanPropertyFactoryRegister {
	private Map<Class<? extends ConfigBeanPropertyFactory>,ConfigBeanPropertyFactory> map
			= new HashMap<Class<? extends ConfigBeanPropertyFactory>,ConfigBeanPropertyFactory>();
	private static final Logger logger = Logger.getLogger(ConfigBeanPropertyFactoryRegister.class.getName());

	public ConfigBeanPropertyFactoryRegister(final ConfigBeanPropertyFactory[] factories) {
		for (int i = 0; i< factories.length; i++) {
			register(factories[i]);
		}

	}
	public void register(ConfigBeanPropertyFactory fact) {
		Class<? extends ConfigBeanPropertyFactory> key = fact.getClass();
		// Keyed by runtime class, so subclasses of a factory count as separate entries.
		map.put(key, fact);
	}


	/**
	 * Get factory registered with the given class
	 *
	 * @param key
	 * @return found factory
	 */
	public ConfigBeanPropertyFactory getFactory(final Class<? extends ConfigBeanPropertyFactory> key) {
		return map.get(key);
	}
	public List<ConfigBeanPropertyFactory> getMasterFactory(Class valueClass) {
		List<ConfigBeanPropertyFactory> masters = new ArrayList();
		Collection<ConfigBeanPropertyFactory> facts = map.values();
		for (ConfigBeanPropertyFactory fact : facts) {
			Class mc = fact.getMasteredClass();
			// Matches when the mastered class is valueClass or a subtype. With valueClass Number,
			// a factory mastering Integer is chosen; with valueClass Integer, one mastering Number
			// is not. Factories without a mastered class are skipped, and result order follows
			// HashMap iteration.
			if (mc != null && valueClass.isAssignableFrom(mc)) {
				masters.add(fact);
			}
		}
		return masters;
	}

	/**
	 * @return ConfigBeanPropertyFactoryRegister obtained from the assembler
	 */
	public static ConfigBeanPropertyFactoryRegister load() {
		try {
			Assembler asm = URLArrayScanner.load("cz.i.banal");
			return (ConfigBeanPropertyFactoryRegister)  asm.getInstance("com.ixnovia.xedutil.eggs.propFactReg.propertyFactoryRegister");
		}
		catch (IOException ioe) {
			// An IOException is rethrown unchecked, and a wrong instance type fails with
			// ClassCastException.
			throw new RuntimeException(ioe);
		}
	}

}
