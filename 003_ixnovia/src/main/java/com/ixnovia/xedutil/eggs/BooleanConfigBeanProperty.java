/*
 * Boolean property presented as an enum with exactly two options, TRUE and FALSE, each given an
 * I18N representation. Reads fall back to the initial value, which defaults to false.
 */
package com.ixnovia.xedutil.eggs;

public class BooleanConfigBeanProperty extends EnumConfigBeanProperty {
    
	private static final long serialVersionUID = 1L;

	public BooleanConfigBeanProperty(String name) {
        this(name, false);
    }
    
    
    public BooleanConfigBeanProperty(String name, boolean initialValue) {
        this(name, initialValue, null);
    }
    
    
    public BooleanConfigBeanProperty(String name, boolean initialValue, String bundleBase) {
        // Options are supplied after super because each representation needs this, which cannot be
        // passed in the arguments of the super call.
        super(name, new Option[0], Boolean.valueOf(initialValue), BOOLEAN, true, bundleBase);
        setOptions(new Option[] {new Option(new I18NEnumOptionRepresentation(this), Boolean.TRUE, null), 
                                 new Option(new I18NEnumOptionRepresentation(this), Boolean.FALSE, null)});
    }
    

    public boolean getBooleanValue(ConfigBean bean) {
        Object value = getValue(bean);
        // A null stored value falls back to the initial value.
        return (value == null ? (Boolean)getInitialValue() : ((Boolean)value)).booleanValue();
    }
    
    
    public void setBooleanValue(ConfigBean bean, boolean value) {
        try {
            // A rejected boolean value is turned into an unchecked IllegalStateException carrying
            // the same message.
            setValue(bean, (value ? Boolean.TRUE : Boolean.FALSE));
        } catch (InvalidPropertyValueException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

}
