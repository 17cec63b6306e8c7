/*
 * A PropertyDescriptor that keeps its ConfigBeanProperty and reports that property's declared type
 * instead of a type derived from the reflected accessors.
 */
package com.ixnovia.xedutil.eggs;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class ConfigBeanPropertyDescriptor extends PropertyDescriptor {
	private final ConfigBeanProperty prop;

	public ConfigBeanPropertyDescriptor(String propertyName, Method getter, Method setter, ConfigBeanProperty prop) throws IntrospectionException {
		super(propertyName, getter, setter);
		this.prop = prop;
	}

	public ConfigBeanProperty getProperty() {
		return prop;
	}

	public synchronized Class getPropertyType() {
		return prop.getType();
	}
}
