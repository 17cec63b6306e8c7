package com.ixnovia.xedutil.eggs.analyze;

import java.util.Map;

/**
 * Nativni konvertor pro prevod java Enum na jeho stringovou konfiguracni formu a zpet.
 */

public class NativeEnumConvertor<J extends Enum<J>> implements NativeConvertor<J, String> {

	private final Class<J> enumType;
	
	/**
	 * Nastavit typ pro prevod do konkretniho java enumu
	 * @param enumType java enum prevadeny na string konfiguraci
	 */
	public NativeEnumConvertor(Class<J> enumType) {
		this.enumType = enumType;
	}
	
	
	/**
	 * Null and the empty string both give null; any other text must match a constant name exactly,
	 * or valueOf throws IllegalArgumentException.
	 */
	public J getJavaValue(String configValue, Map sessions) {
		if (configValue == null || "".equals(configValue)){
			return null;
		}
		return  (J) Enum.valueOf(enumType,  configValue);
	}

	public String getConfigValue(J javaValue) {
		if (javaValue==null){
			return null;
		}
		// name() is used, not toString(), so a constant overriding toString still round-trips
		// through valueOf.
		return ((Enum) javaValue).name();
	}

}
