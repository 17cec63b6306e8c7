package com.ixnovia.xedutil.eggs;

/**
 * A property which remembers the specific Java type of its value.
 */
public class TypeSafeObjectBeanProperty extends ScalarConfigBeanProperty {
    /**
     * Declared as INDIFF, with the real class check made against the stored type.
     */
    private static final long serialVersionUID = 1L;
    private final Class type;

    public TypeSafeObjectBeanProperty(String name, Object initial, Class type) {
        this(name, initial, type, null);
    }    

    public TypeSafeObjectBeanProperty(String name, Object initial, Class type, String bundleBase) {
        this(name, initial, type, bundleBase, null);
    }    
    
    public TypeSafeObjectBeanProperty(String name, Object initial, Class type, String bundleBase, ClassLoaderProvider clProv) {
        super(name, initial, INDIFF, bundleBase, clProv);
        this.type = type;
        // The initial value must match the declared class. Null is allowed.
        if (initial != null && !type.isInstance(initial)) {
            throw new ClassCastException("The object passed to the constructor is not an instance of " + type.getName());
        }
    }
    
    /**
     * Checks whether the Java class of the object matches.
     * @param value the value to check
     * @return the same object
     */
    public Object validate(Object value) throws InvalidPropertyValueException {
        if (value != null  && !type.isInstance(value)) {
            throw new InvalidPropertyValueException("The object passed to the setter is not an instance of " + type.getName(), 
                    this, value);
        }
        return value;
    }

}
