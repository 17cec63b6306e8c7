/*
 * Numbers the properties of a ConfigBeanDescriptor by their position in getPropertyInfos() and
 * keeps read-only maps between names, ordinals and property objects. Accessors are looked up by
 * reflection on ConfigBean, with the ordinal in the method name. A property at index 3, for
 * example, maps to set3(Object) and get3().
 */
package com.ixnovia.xedutil.eggs;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AccessorMapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ConfigBeanDescriptor descriptor;
    private final Class configBeanClass;
    
    private final Map name2number;
    private final Map number2name;
    private final Map name2property;
    
    
    public AccessorMapper(ConfigBeanDescriptor descriptor) {
        super();
        Map name2number = new HashMap();
        Map number2name = new HashMap();
        Map name2property = new HashMap();
        
        this.descriptor = descriptor;
        
        // Descriptors with more than 80 properties are refused with IllegalStateException;
        // otherwise ConfigBean is the class searched for accessors.
        if(descriptor.getPropertyInfos().length <= 80){
            configBeanClass = ConfigBean.class;
        } else {
            throw new IllegalStateException(
                "The number of properties exceeds the limit (40)"); 
        }
            
        // With duplicate names, the later index overwrites the earlier one in name2number and
        // name2property, while number2name keeps both indexes.
        for(int i = 0; i < descriptor.getPropertyInfos().length; i++) {
            ConfigBeanProperty configBeanProperty = descriptor.getPropertyInfos()[i];
            name2number.put(configBeanProperty.getName(), new Integer(i));
            name2property.put(configBeanProperty.getName(), configBeanProperty);
            number2name.put(new Integer(i), configBeanProperty.getName());
        }
        
        this.name2number = Collections.unmodifiableMap(name2number);
        this.name2property = Collections.unmodifiableMap(name2property);
        this.number2name = Collections.unmodifiableMap(number2name);
    }
    
    public Map getName2NumberMap(){
        return name2number;
    }
    
    public Map getNumber2NameMap(){
        return Collections.unmodifiableMap(number2name);
    }

    public Map getName2PropertyMap(){
        return Collections.unmodifiableMap(name2property);
    }

    public int getOrdinal(String propertyName){
        Object i = name2number.get(propertyName);
        // Returns -1 for a name that is not among the properties.
        return i == null ? -1 : ((Integer)i).intValue();
    }
    
    public Method getSetter(String propertyName){
        
        try {
            // A missing accessor surfaces as IllegalStateException carrying only the reflection
            // message.
            return configBeanClass.getMethod("set" + name2number.get(propertyName), Object.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e.getMessage());
        }
    
    }

    public Method getGetter(String propertyName){

        try {
            return configBeanClass.getMethod("get" + name2number.get(propertyName));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e.getMessage());
        }
    
    }
    
    public String getPropertyName(int propertyNumber){
        // Returns null for a number outside 0 to count minus one.
        return (String)number2name.get(new Integer(propertyNumber));
    }
    
    public Class getConfigBeanClass() {
        return configBeanClass;
    }
    
    
    public ConfigBeanProperty getBeanProperty(String propertyName){
        return (ConfigBeanProperty)name2property.get(propertyName);
    }
    
    public ConfigBeanDescriptor getDescriptor(){
        return descriptor;
    }
    
}
