package com.ixnovia.xedutil.eggs.analyze;

import java.util.Map;

/**
 * Two-way conversion between a Java value J and its configuration form C; sessions is context
 * given to the Java side.
 */
public interface NativeConvertor<J, C> {

	J getJavaValue(C configValue, Map sessions);

	C getConfigValue(J javaValue);
	
	/**
	 * Nativni prevodnik do vlastni hodnoty java objektu
	 * bez jakekoli konverze
	 */
	static NativeConvertor NO_CONVERSION=new NativeConvertor() {

		// Identity in both directions, so a null stays null.
		public Object getJavaValue(Object configValue, Map sessions) {
			return configValue;
		}

		public Object getConfigValue(Object javaValue) {
			return javaValue;
		}
		
	};

	
}
