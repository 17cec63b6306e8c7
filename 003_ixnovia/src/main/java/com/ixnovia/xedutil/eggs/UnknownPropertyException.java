package com.ixnovia.xedutil.eggs;

/**
 * Specifies the exception thrown when a property is unknown in a certain context.
 */
public class UnknownPropertyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Also used as the exception message, so callers can read the name without parsing the
     * message.
     */
    private final String propertyName;

    public UnknownPropertyException(String propertyName) {
        super(propertyName);
        this.propertyName = propertyName;
    }
    
    public String getPropertyName() {
        return propertyName;
    }
}
