/*
 * Unchecked exception that carries the ConfigBeanProperty a frozen-value error concerns, so
 * handlers can retrieve it through getProperty.
 */
package com.ixnovia.xedutil.eggs;

/**
 * An exception that signalizes about ignoured attempts to set values into a frozen property.
 */
public class FrozenPropertyException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ConfigBeanProperty prop;

    public FrozenPropertyException(ConfigBeanProperty prop) {
        // The property must be non-null here, since its name forms the message.
        super("Frozen property:" + prop.getName());
        this.prop = prop;
    }

    public FrozenPropertyException(String message, ConfigBeanProperty prop) {
        super(message);
        this.prop = prop;
    }

    public FrozenPropertyException(Throwable cause, ConfigBeanProperty prop) {
        super(cause);
        this.prop = prop;
    }

    public FrozenPropertyException(String message, Throwable cause, ConfigBeanProperty prop) {
        super(message, cause);
        this.prop = prop;
    }

    public ConfigBeanProperty getProperty() {
        return prop;
    }
}
