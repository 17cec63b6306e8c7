package com.ixnovia.xedutil.eggs;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/**
 * This class describes a property of a {@link ConfigBean}. Each property of any JavaBean
 * class which is annotated in the java source file by {@link com.ixnovia.xedutil.eggs.Property} is
 * transformed at runtime to an instance of this class. It models all relevant aspects of it,
 * such as metadata, validation logic, etc.
 * <br><br>
 * Metadata are defined in <code>@Property</code> annotation and stored in this class.
 */
public abstract class ConfigBeanProperty extends DefaultExtendable implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private String namespace;
	private final Map extensions = new HashMap();
	private Object initial;
	private ExpertLevel expertLevel = ExpertLevel.medium;
	private boolean readOnly = false;
	/**
	 * Default constructor.
	 *
	 * @param name the property name, mandatory.
	 * @param initialValue the initial (default) value
	 */
	protected ConfigBeanProperty(final String name, final Object initialValue) {
		this.name = name;
		this.initial = initialValue;
	}
    /**
     * Returns the name of this property.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }


    /**
     * Returns the namespace of this property.
     *
     * @return the namespace
     */
    public String getNamespace() {
        return namespace;
    }
    /**
     * Sets the namespace of this property.
     *
     * @param namespace the namespace
     */
    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }


    /**
     * Returns the class denoting the type of this property.
     *
     * @return the type of this property
     */
    public abstract Class getType();

    /**
     * Returns the initial value for this property.
     *
     * @return the initial (default) value
     */
    public Object getInitialValue() {
        return initial;
    }


    /**
     * Sets the initial value for this property. String values are converted by {@link #fromString(String)}.
     *
     * @param initialValue the initial (default) value
	 * @throws InvalidPropertyValueException
     */
    public void setInitialValue(final Object initialValue) throws InvalidPropertyValueException {
		if (initialValue instanceof String) {
			this.initial = fromString((String) initialValue);
		} else {
			this.initial = initialValue;
		}
    }


    /**
     * This is the getter.
     *
     * @param configBean the ConfigBean instance to get this property from.
     * @return the bean property value
     */
    public Object getValue(final ConfigBean configBean) {
        return configBean.retrieveValue(this, getName());
    }


    /**
     * This is the setter.
     *
     * @param configBean the ConfigBean instance to set this property to.
     * @param value the value to set
     * @throws InvalidPropertyValueException
     */
    public void setValue(final ConfigBean configBean, final Object value) throws InvalidPropertyValueException {
		// Checked before validation: a read-only or frozen property throws even when the value is
		// invalid.
		if (readOnly || isFrozen(configBean)) {
			throw new FrozenPropertyException(this);
		} else {
			try {
				// Arrays are passed to validateArray with their length; everything else, null
				// included, goes through validate.
				if (value != null && value.getClass().isArray()) { // arrays are validated element-wise by validateArray
					int count = Array.getLength(value);
					configBean.updateValue(this, validateArray(configBean, value, count));
				} else {
					configBean.updateValue(this, validate(value));
				}
			} catch (InvalidPropertyValueException e) {
				// The bean is attached to the exception so callers can tell which bean rejected
				// the value.
				e.setBean(configBean);
				throw e;
			}
		}
    }
	protected abstract Object validateArray(final ConfigBean configBean, Object array, int count) throws InvalidPropertyValueException;


	/**
	 * Default is a single-element array; this applies even when the value is null.
	 */
	public Object[] getValues(final ConfigBean configBean) {
		return new Object[] {getValue(configBean)};
	}

	/**
	 * Validates a non-collection scalar value regardless of {@link #getType()}
	 * type. By default the value is returned unchanged.
	 * @param value
	 * @return validated value
	 * @throws InvalidPropertyValueException
	 */
	public Object validate(Object value) throws InvalidPropertyValueException {
		return value;
	}
    /**
     * Converts to string the given argument value w.r.t. this property.<br>
     * The inverse is {@link #fromString(String)}.
     *
     * @param arg the value to convert
     * @return the argument string representation
     */
    public abstract String toString(Object arg) throws CannotConvertToStringException;


    /**
     * Converts the given string into an instance of {@link #getType()}.<br>
     * The inverse is {@link #toString(Object)}.
     *
     * @param arg the string representation of the instance to return
     * @return the class instance according to the given string representation
     * @throws <code>CannotConvertFromStringException</code>
     */
    public abstract Object fromString(String arg) throws CannotConvertFromStringException;


    /**
     * Tells whether the freeze behaviour is activated w.r.t. this property for the given bean.
	 *
     * @param configBean the frozen status is checked for this bean
     * @return <code>true</code> if the freeze behaviour is activated, otherwise <code>false</code>
     */
    public boolean isFrozen(final ConfigBean configBean) {
        return configBean.getFrozen(name);
    }


    /**
	 * Activates the freeze behaviour for this property and the given bean.
	 *
     * @param configBean the bean to freeze the status for
     */
    public void freeze(final ConfigBean configBean) {
		// The frozen flag is only written when it actually changes.
		if (!isFrozen(configBean)) {
			configBean.setFrozen(name, true);
		}
    }


    /**
	 * Unfreezes this property for the given bean.
	 *
     * @param configBean the bean to unfreeze this property for
     */
    public void unfreeze(final ConfigBean configBean) {
		if (isFrozen(configBean)) {
			configBean.setFrozen(name, false);
		}
    }


	/**
	 * Add a property specific listener to the given bean for this property.
	 *
	 * @param configBean
	 * @param pcListener
	 */
	public void addListener(ConfigBean configBean, PropertyChangeListener pcListener) {
		configBean.addPropertyChangeListener(pcListener, this);
	}


	public void removeListener(ConfigBean configBean, PropertyChangeListener pcListener) {
		configBean.removePropertyChangeListener(pcListener, this);
	}


	/**
	 * Returns the expert level of this property.
	 * {@link ExpertLevel#medium} is the default expert level for a property.
	 *
	 * @return the expert level for this property
	 */
	public ExpertLevel getExpertLevel() {
		return expertLevel;
	}


	public void setExpertLevel(ExpertLevel expertLevel) {
		this.expertLevel = expertLevel;
	}


	public String toString() {
		return getName();
	}


	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}


	public boolean isReadOnly() {
		return readOnly;
	}


	public boolean isDirty(final ConfigBean configBean) {
		return configBean.isDirty(name);
	}


	public void clean(final ConfigBean configBean) {
		configBean.cleanProperty(name);
	}


	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality needs the same concrete class and the same name; the namespace must be null on
		// both sides or equal. setNamespace changes the result, so a property stored in a hash map
		// must not have its namespace changed afterwards.
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}
		ConfigBeanProperty p2 = (ConfigBeanProperty) obj;
		String ns1 = namespace;
		String ns2 = p2.namespace;
		if (ns1 == null && ns2 == null) {
			return name.equals(p2.name);
		} else if (ns1 == null || ns2 == null) {
			return false;
		} else {
			return name.equals(p2.name) && namespace.equals(p2.namespace);
		}
	}

}
