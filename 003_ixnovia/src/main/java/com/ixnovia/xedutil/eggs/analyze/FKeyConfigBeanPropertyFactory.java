/*
 * Builds the ConfigBeanProperty metadata object for a SimpleProperty, and each implementation also
 * reports the scalar TypeEnum it stands for. Scalar picks the property kind from the property's
 * "options" meta property: with it set, the result is an enum property with fixed choices,
 * otherwise a plain scalar property. SimpleConstructor instead instantiates a given class
 * reflectively, passing only the property name.
 */
package com.ixnovia.xedutil.eggs.analyze;

import com.ixnovia.xedutil.eggs.ConfigBeanProperty;
import com.ixnovia.xedutil.eggs.EnumConfigBeanProperty;
import com.ixnovia.xedutil.eggs.ScalarConfigBeanProperty;
import com.ixnovia.xedutil.eggs.SimpleProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public interface FKeyConfigBeanPropertyFactory {

	ConfigBeanProperty create(SimpleProperty property);

	ScalarConfigBeanProperty.TypeEnum getTypeEnum();

	class Scalar implements FKeyConfigBeanPropertyFactory {

		private final ScalarConfigBeanProperty.TypeEnum typeEnum;

		public Scalar(ScalarConfigBeanProperty.TypeEnum typeEnum) {
			this.typeEnum = typeEnum;
		}

		public ScalarConfigBeanProperty.TypeEnum getTypeEnum() {
			return typeEnum;
		}

		public ConfigBeanProperty create(SimpleProperty property) {
			String name = property.getName();
			Object optMetaProp = property.getMetaProperty("options");
			if (optMetaProp != null) {
				// meta property "options" je seznam voleb oddelenych carkou
				String optStr = (String) optMetaProp;
				// StringTokenizer skips empty tokens, so "a,,b" yields the two options a and b.
				// Each token is used unchanged as all three Option arguments. A non-String meta
				// value fails at the cast above with ClassCastException.
				StringTokenizer tk = new StringTokenizer(optStr, ",");
				List<EnumConfigBeanProperty.Option> optList = new ArrayList<EnumConfigBeanProperty.Option>();
				while (tk.hasMoreTokens()) {
					String optName = tk.nextToken();
					optList.add(new EnumConfigBeanProperty.Option(optName, optName, optName));
				}
				EnumConfigBeanProperty.Option[] opts = optList.toArray(new EnumConfigBeanProperty.Option[optList.size()]);
				return new EnumConfigBeanProperty(name, opts, null, typeEnum, false);
			} else {
				return new ScalarConfigBeanProperty(name, null, typeEnum);
			}
		}

	}

	class SimpleConstructor implements FKeyConfigBeanPropertyFactory {

		/**
		 * The target class must declare a constructor taking exactly one String, which receives
		 * the property name in create.
		 */
		private static final Class[] constructorParameterTypes = new Class[] { String.class };

		private final ScalarConfigBeanProperty.TypeEnum typeEnum;
		private final Constructor constructor;

		public SimpleConstructor(Class clazz) throws SecurityException, NoSuchMethodException {
			// With this constructor, getTypeEnum returns null.
			this(clazz, null);
		}

		public SimpleConstructor(Class clazz, ScalarConfigBeanProperty.TypeEnum typeEnum)
				throws SecurityException, NoSuchMethodException {
			// getDeclaredConstructor throws NoSuchMethodException when that constructor is
			// missing. setAccessible(true) lets create call it even when it is not public.
			this.constructor = clazz.getDeclaredConstructor(constructorParameterTypes);
			this.constructor.setAccessible(true);
			this.typeEnum = typeEnum;
		}

		public ScalarConfigBeanProperty.TypeEnum getTypeEnum() {
			return typeEnum;
		}

		public ConfigBeanProperty create(SimpleProperty property) {
			try {
				String name = property.getName();
				// The cast fails with ClassCastException if the class is not a ConfigBeanProperty.
				// Checked reflection failures are rethrown below as RuntimeException, and an
				// exception thrown by the constructor itself arrives wrapped in
				// InvocationTargetException.
				return (ConfigBeanProperty) constructor.newInstance(name);

			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
