package com.ixnovia.xedutil.eggs.analyze;

import com.ixnovia.xedutil.eggs.ConfigBean;
import com.ixnovia.xedutil.eggs.DelimitedValuesConfigBeanProperty;

/**
 * Provides operation for configration instance
 * which is better than use of <code>setPropertyValue</code>
 * and similar methods, because these methods need special care.
 * Access to the methods is provided by access to the config
 * instrument which is based on singleton pattern.
 * 
 *
 */
public class ConfigBeanInstrument {
    /**
     * Created eagerly when the class loads; the constructor is protected so that subclasses can
     * change behaviour.
     */
    private static final ConfigBeanInstrument instance = new ConfigBeanInstrument();
    protected ConfigBeanInstrument() {}
    
    /**
     * @return ConfigBeanInstrument an instance of the current implementation of config bean instrument.
     */
    public static ConfigBeanInstrument getInstance() {
        return instance;
    }

    /**
     * Tests whether the set contains an element.
     * @param bean The bean to be tested.
     * @param propertyName The name of the property.
     * @param value The value of object to be tested if is an element of the set.
     * @return true if the property contains the value.
     */
    public boolean hasElement(ConfigBean bean, String propertyName, Object value) {
        // The named property must be a DelimitedValuesConfigBeanProperty and value must be a
        // String; otherwise the casts throw ClassCastException.
        DelimitedValuesConfigBeanProperty prop = 
            (DelimitedValuesConfigBeanProperty)bean.getDescriptor().getPropertyInfo(propertyName);
        return prop.hasElement(bean, (String)value);
    }
    

    /**
     * Adds an element to the set. If the set already contains value, this method has no effect.
     * @param bean The bean to which the value will be added.
     * @param propertyName The property name to which the value will be added.
     * @param value The value which will be added.
     */
    public void addSetElement(ConfigBean bean, String propertyName, Object value) {
        DelimitedValuesConfigBeanProperty prop = 
            (DelimitedValuesConfigBeanProperty)bean.getDescriptor().getPropertyInfo(propertyName);
        // Set semantics come from this check; the property itself would append a duplicate, as
        // addListElement does.
        if (!prop.hasElement(bean, (String)value)) {
            prop.addElement(bean, (String)value);
        }
    }
    
    /**
     * Removes the specified element from the set if it is present.
     * @param bean The bean from which the value will be removed.
     * @param propertyName The property name from which the value will be removed.
     * @param value The value which will be removed.
     */
    public void removeSetElement(ConfigBean bean, String propertyName, Object value) {
        DelimitedValuesConfigBeanProperty prop = 
            (DelimitedValuesConfigBeanProperty)bean.getDescriptor().getPropertyInfo(propertyName);
        // The flag passed here differs between set removal (true) and list removal (false); it is
        // the only thing that sets the two apart.
        prop.removeElement(bean, (String)value, true);
    }

    /**
     * Appends the specified element to the end of a list.
     * @param bean - the related config bean.
     * @param propertyName - the name of the property.
     * @param value - added object.
     */
    public void addListElement(ConfigBean bean, String propertyName, Object value) {
        DelimitedValuesConfigBeanProperty prop = 
            (DelimitedValuesConfigBeanProperty)bean.getDescriptor().getPropertyInfo(propertyName);
        // No duplicate check, so repeated adds append repeated elements.
        prop.addElement(bean, (String)value);
    }

    /**
     * Removes the first occurrence in the list of the specified element, if it is present.
     * @param bean The bean from which the value will be removed.
     * @param propertyName The property name from which the value will be removed.
     * @param value The value which will be removed.
     */
    public void removeListElement(ConfigBean bean, String propertyName, Object value) {
        DelimitedValuesConfigBeanProperty prop = 
            (DelimitedValuesConfigBeanProperty)bean.getDescriptor().getPropertyInfo(propertyName);
        prop.removeElement(bean, (String)value, false);
    }


}
