package com.ixnovia.xedutil.eggs.analyze;

import com.ixnovia.ext.Extension;
import com.ixnovia.xedutil.eggs.BeanProperty;
import com.ixnovia.xedutil.eggs.ConfigBean;
import com.ixnovia.xedutil.eggs.ConfigBeanDescriptor;
import com.ixnovia.xedutil.eggs.ConfigBeanProperty;
import com.ixnovia.xedutil.eggs.ConfigBeanUtils;
import com.ixnovia.xedutil.eggs.InvalidPropertyValueException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Configu beans builder is class for creation of configuration beans and descriptors.
 * For detection of properties there is using instance of  {@link BasicAnnotatedPropertyManager}.
 * Primary object used for analysing is java class or constructor.
 *
 */
public class ConfigBeanBuilder {
    private final BasicAnnotatedPropertyManager manager;

    //marker passed as java bean when building descriptors from constructors
    private static final Object nothing = new Object();
    /**
     * Creates builder with specified manager.
     * @param manager
     */
    public ConfigBeanBuilder(BasicAnnotatedPropertyManager manager) {
        this.manager = manager;
    }

    /**
     * Creates configuration bean and populates it with values according to annotations.
     * Name of the descriptor is by default name of given constructor or name specified by {@link Extension} annotation. 
     * @param constr
     * @param beanId
     * @return
     */
    public ConfigBean createConfigBeanFromConstructor(Constructor constr, String beanId) {
        
        // Uses the Extension annotation of the declaring class, not of the constructor, and passes
        // null when the class has none.
        return createConfigBeanFromConstructor(constr, beanId, (Extension)constr.getDeclaringClass().getAnnotation(Extension.class));
    }
    /**
     * Creates configuration bean and populates it with values according to annotations.
     * @param constr   - cosntructor
     * @param beanId   - name of the config bean.
     * @param ext      - .
     * @return ext config bean.
     */
    public ConfigBean createConfigBeanFromConstructor(Constructor constr, String beanId, Extension ext) {
        return new ConfigBean(createDescriptorFromConstructor(constr, ext), beanId);
    }
    
    /**
     * Creats config descriptor from constructor. 
     * @param constr
     * @param ext
     * @return
     */
    public ConfigBeanDescriptor createDescriptorFromConstructor(Constructor constr, Extension ext) {
        String name = null;
        if (ext != null) {
            // With an annotation present, its name and bundleName are taken as they are, with no
            // fallback to the class name.
            name = ext.name();
        } else {
            // Constructor.getName returns the binary name of the declaring class.
            name = constr.getName();
        }
        // Without an annotation, properties are discovered implicitly.
        boolean implicit = (ext == null) ? true : ext.implicit();
        ReflectionBeanPropertyFactory.ConstructorProperties constrProps = ReflectionBeanPropertyFactory.getConstructorProperties(constr, implicit);
        String bundleName;
        if (ext != null) {
            bundleName= ext.bundleName();
        } else {
            bundleName = constr.getDeclaringClass().getName();
        }
        try {
            // The marker makes buildBeanDescr read each property's value from a non-null bean when
            // it builds the descriptor.
            return buildBeanDescr(constrProps, nothing, name, bundleName);
        } catch (InvalidPropertyValueException e) {
            // Wrapped in an unchecked exception so that callers need not declare the checked one.
            throw new IllegalStateException(e);
        }
    }


    /**
     * Creates configuration bean and populates it with values according init object.
     * Name of the descriptor is by default name of given bean class or name specified by {@link Extension} annotation. 
     * @param init
     * @param beanId
     * @return
     */
    public ConfigBean createConfigBean(Object init, String beanId) {
        // init must be non-null; its runtime class supplies both the properties and the
        // annotation.
        return createConfigBean(init, beanId, init.getClass().getAnnotation(Extension.class));
    }
    
    /**
     * @param init   init java bean
     * @param beanId The bean id name.
     * @param ext    Extension.
     * @return       ext config bean.
     */
    public ConfigBean createConfigBean(Object init, String beanId, Extension ext) {
        Class clazz = init.getClass();
        String name = null;
        if (ext != null) {
            name = ext.name();
        } else {
            name = init.getClass().getName();
        }
        boolean implicit = (ext == null) ? true : ext.implicit();
        ReflectionBeanPropertyFactory.BeanProperties beanProperties = ReflectionBeanPropertyFactory.getBeanProperties(clazz, implicit);
        String bundleName;
        if (ext != null) {
            bundleName= ext.bundleName();
        } else {
            bundleName = init.getClass().getName();
        }
        try {
            return buildBean(beanProperties, init, beanId, name, bundleName);
        } catch (InvalidPropertyValueException e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Creats config descriptior from the class.
     * @param clazz From class.
     * @return ConfigBean descriptior.
     * @throws InvalidPropertyValueException
     */
    public ConfigBeanDescriptor createDescriptor(Class clazz) throws InvalidPropertyValueException {
        // Declares the checked exception, yet the two-argument overload already wraps it in an
        // unchecked one.
        return createDescriptor(clazz, null);
    }
    /**
     * @param clazz
     * @param ext   extending annotation.
     * @return
     */
    public ConfigBeanDescriptor createDescriptor(Class clazz, Extension ext) {
        String name = null;
        if (ext != null) {
            name = ext.name();
        } else {
            name = clazz.getName();
        }
        boolean implicit = (ext == null) ? true : ext.implicit();
        ReflectionBeanPropertyFactory.BeanProperties beanProperties = ReflectionBeanPropertyFactory.getBeanProperties(clazz, implicit);
        String bundleName;
        if (ext != null) {
            bundleName= ext.bundleName();
        } else {
            bundleName = clazz.getName();
        }
        try {
            // A null bean means descriptor only: no initial values are read.
            return buildBeanDescr(beanProperties, null, name, bundleName);
        } catch (InvalidPropertyValueException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * Creates the whole bean. It is based on creation of the descriptor by {@link #buildBeanDescr} method.
     * @param props
     * @param javaBean
     * @param beanId
     * @param descrName
     * @param bundleName
     * @return
     * @throws InvalidPropertyValueException
     */
    private ConfigBean buildBean(ReflectionBeanPropertyFactory.Properties props, Object javaBean, String beanId, String descrName, String bundleName) throws InvalidPropertyValueException {
        return new ConfigBean(buildBeanDescr(props, javaBean, descrName, bundleName), beanId);
    }
    
    /**
     * In fact is finally performing the conversion from java bean to configuration bean.
     * @param props      - java bean properties.
     * @param javaBean   - java bean.
     * @param descrName  - the name of descriptor. 
     * @param bundleName - the bundle used for localization of the descriptor, or null.
     * @return
     * @throws InvalidPropertyValueException
     */
    private ConfigBeanDescriptor buildBeanDescr(ReflectionBeanPropertyFactory.Properties props, 
            Object javaBean, 
            String descrName, String bundleName) throws InvalidPropertyValueException {
        Collection<BeanProperty> properties = props.properties();
        List<ConfigBeanProperty> configProperties = new ArrayList<ConfigBeanProperty>();
        int index = 0;
        for (BeanProperty property : properties) {
            ConfigBeanProperty configProperty = manager.createConfigBeanProperty(property);
            // getAnnotation must be non-null here, unlike in the manager, which falls back to the
            // default annotation.
            if (property.getAnnotation().readOnly()) {
                // Read-only is set before the null-convertor check, but a property skipped below
                // is dropped anyway.
                configProperty.setReadOnly(true);
            }
            NativeConvertor nativeConvertor = manager.getNativeConvertor(property);
            // A property without a convertor is left out of the descriptor entirely.
            if (nativeConvertor == null) {
                //try next
                continue;
            }
            if (javaBean != null) {
                Object javaValue = property.get(javaBean);
                // The Java value is turned into its configuration form first, e.g. int[] {1,2}
                // becomes "1;2".
                Object configValue = nativeConvertor.getConfigValue(javaValue);
                configProperty.setInitialValue(configValue);
            }
            configProperty.setExpertLevel(property.getAnnotation().expert());
            configProperties.add(configProperty);
        }
        ConfigBeanDescriptor descriptor = new ConfigBeanDescriptor(configProperties.toArray(new ConfigBeanProperty[configProperties.size()]), descrName);
        if (bundleName != null) {
            // Localization runs only after all properties are in the descriptor.
            ConfigBeanUtils.localizeDescriptor(descriptor, bundleName, null);
        }
        return descriptor;
    }
}
