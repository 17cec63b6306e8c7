/*
 * Scalar string property for a class name: validate performs no check and returns whatever it is
 * given, null included. The shorter constructors default the initial value and the bundle base to
 * null.
 */
package com.ixnovia.xedutil.eggs;

public class ClassNameConfigBeanProperty extends ScalarConfigBeanProperty {

	private static final long serialVersionUID = 1L;
	
    public ClassNameConfigBeanProperty(String name) {
        this(name, null);
    }
    
    
    public ClassNameConfigBeanProperty(String name, Object initial) {
        this(name, initial, null);
    }
    
    
    public ClassNameConfigBeanProperty(String name, Object initial, String bundleBase) {
        super(name, initial, STRING, bundleBase);
    }
    
    
    @Override
    public Object validate(Object value) throws InvalidPropertyValueException {
        if (value == null) return null;
        return value;
    }

}
