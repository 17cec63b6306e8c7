/*
 * Maps config values to Java objects through the map given at construction. The forward lookup is
 * by key, and the reverse lookup is by object identity.
 */
package com.ixnovia.xedutil.eggs.analyze;

import java.util.Map;
import java.util.Set;

public class Name2ObjectConvertor  implements NativeConvertor{

	private final Map pool;
	
	public Name2ObjectConvertor(Map sessions) {
		pool = sessions;
	}
	
	public Object getJavaValue(Object configValue, Map sessions) {
		// The sessions argument is not consulted; only the map from construction is used.
		return pool.get(configValue);
	}

	public Object getConfigValue(Object javaValue) {
		Set<Map.Entry> entries =pool.entrySet();
		for (Map.Entry entry : entries) {
			// Identity comparison, not equals. The first matching key in the map's iteration order
			// is returned, or null if the object is absent.
			if (entry.getValue()==javaValue){
				return entry.getKey();
			}
		}
		
		return null;
	}

	
		
}
