package com.ixnovia.xedutil.eggs;

/**
 * The exception signals the given string could not be converted to a value.
 * 
 */
public class CannotConvertFromStringException 
extends InvalidPropertyValueException {
    
    private static final long serialVersionUID = 1L;

    /**
     * Used when no property is known; getProperty then gives null.
     */
    public CannotConvertFromStringException(Throwable cause, String badValue) {
        this(cause, null, badValue);
    }

    public CannotConvertFromStringException(Throwable cause, ConfigBeanProperty property, String badValue) {
        super(cause, property, badValue);
    }

}
