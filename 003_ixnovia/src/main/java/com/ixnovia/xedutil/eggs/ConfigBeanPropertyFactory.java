package com.ixnovia.xedutil.eggs;

import java.lang.annotation.Annotation;

/**
 * The factory interface for property.
 *
 */
public interface ConfigBeanPropertyFactory<T extends Annotation> {
	/**
	 * @param xPath
	 * @param pa
	 * @param propAnnotation
	 * @param valueClass
	 * @return created property
	 */
	public ConfigBeanProperty createProperty(String xPath, Property pa, T propAnnotation, Class valueClass);

	/**
	 * @return mastered type, may be null
	 */
	public Class getMasteredClass();
}
