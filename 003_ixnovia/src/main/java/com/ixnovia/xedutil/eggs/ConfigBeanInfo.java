/*
 * Adapts a ConfigBeanDescriptor to the java.beans BeanInfo interface. It builds one
 * ConfigBeanPropertyDescriptor per property, in getPropertyInfos order, and takes the getter and
 * setter for each plain name from an AccessorMapper. If introspection fails for a property,
 * construction stops with an unchecked CannotCreateConfigBeanProperty that carries the descriptor
 * and the property. No events, methods or icons are provided.
 */
package com.ixnovia.xedutil.eggs;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;

/**
* The extended BeanInfo of {@link ConfigBean}.
*/
public final class ConfigBeanInfo implements BeanInfo {
	private final PropertyDescriptor[] propertyDescriptors;
	private final ConfigBeanDescriptor configBeanDescriptor;

	public ConfigBeanInfo(ConfigBeanDescriptor beanDescriptor) {
		propertyDescriptors = new PropertyDescriptor[beanDescriptor.getPropertyInfos().length];
		AccessorMapper mapper = new AccessorMapper(beanDescriptor);

		for (int i = 0; i < propertyDescriptors.length; i++) {
			// getPropertyInfos builds a new array on each call, but its order is stable, so index
			// i matches the length taken above.
			ConfigBeanProperty cbp = beanDescriptor.getPropertyInfos()[i];

			try {
				propertyDescriptors[i] = new ConfigBeanPropertyDescriptor(cbp.getName(), mapper.getGetter(cbp.getName()), mapper.getSetter(cbp.getName()), cbp);
			} catch (IntrospectionException e) {
				throw new CannotCreateConfigBeanProperty(e, beanDescriptor,cbp);
			}
		}

		configBeanDescriptor = beanDescriptor;
	}

	public ConfigBeanPropertyDescriptor getPropertyDescriptor(String propName) {
		// Linear search by name that returns the first match, or null if none matches; propName
		// must not be null.
		for (PropertyDescriptor pdesc : propertyDescriptors) {
			if (propName.equals(pdesc.getName())) {
				return (ConfigBeanPropertyDescriptor) pdesc;
			}
		}
		return null;
	}


	public int getDefaultEventIndex() {
		// -1 is the BeanInfo value for no default.
		return -1;
	}

	public int getDefaultPropertyIndex() {
		return -1;
	}

	public Image getIcon(int iconKind) {
		return null;
	}

	public BeanDescriptor getBeanDescriptor() {
		//TODO mapping to BeanDescriptor
		return null;
	}

	public BeanInfo[] getAdditionalBeanInfo() {
		return new BeanInfo[0];
	}

	public EventSetDescriptor[] getEventSetDescriptors() {
		return new EventSetDescriptor[0];
	}

	public MethodDescriptor[] getMethodDescriptors() {
		return new MethodDescriptor[0];
	}

	public ConfigBeanDescriptor getConfigBeanDescriptor() {
		return configBeanDescriptor;
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		// Returns a copy, so callers cannot replace the stored descriptors.
		PropertyDescriptor[] propDescrs = new PropertyDescriptor[propertyDescriptors.length];
		System.arraycopy(propertyDescriptors, 0, propDescrs, 0, propertyDescriptors.length);
		return propDescrs;
	}

	/**
	 * Unchecked wrapper that keeps the descriptor and property whose accessor introspection
	 * failed.
	 */
	public static class CannotCreateConfigBeanProperty extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final ConfigBeanDescriptor descr;
		private final ConfigBeanProperty prop;

		public CannotCreateConfigBeanProperty(Throwable cause, ConfigBeanDescriptor descr, ConfigBeanProperty prop) {
			super(cause);
			this.descr = descr;
			this.prop = prop;
		}

		public ConfigBeanDescriptor getDescriptor() {
			return descr;
		}

		public ConfigBeanProperty getProperty() {
			return prop;
		}

	}
}
