/*
 * Copies values from a ConfigBean into a Java object, or constructs a new object from them. Which
 * properties exist is decided by reflection, and the Extension annotation's implicit flag shapes
 * that reflection. In both cases each value passes through the NativeConvertor that the manager
 * picks for the bean property before it is set or passed to the constructor. populateBean on an
 * existing object goes through the descriptor's properties in order and logs set failures without
 * stopping. The constructor variant fills the parameters and lets reflection exceptions propagate.
 */
package com.ixnovia.xedutil.eggs.analyze;

import com.ixnovia.ext.Extension;
import com.ixnovia.xedutil.eggs.BeanProperty;
import com.ixnovia.xedutil.eggs.ConfigBean;
import com.ixnovia.xedutil.eggs.ConfigBeanDescriptor;
import com.ixnovia.xedutil.eggs.ConfigBeanProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Populator {

    private static final Logger logger = Logger.getLogger(Populator.class.getName());
    private final BasicAnnotatedPropertyManager manager;

    public Populator(BasicAnnotatedPropertyManager manager) {
        this.manager = manager;
    }

    public BasicAnnotatedPropertyManager getManager() {
        return manager;
    }

    /**
     * Naplni pomoci reflexe objekt populated hodnotami z daneho ConfigBean.
     * Naplneni probiha pro vsechny polozky z meta informaci ConfigBeanDescriptoru.
     *
     * @param populated      objekt, ktery ma byt naplnen
     * @param values        ConfigBean, ze ktereho se ziskavaji data
     * @param isLoading true, pokud se aktualne nahravaji data do objektu (direct property se preskakuji)
     * @param dirtyOnly     true, pokud se maji prenest jen zmenene hodnoty
     */
    public void populateBean(Object populated, ConfigBean values, Map sessions, boolean isLoading, boolean dirtyOnly) {
    	
        Extension extAnn =populated.getClass().getAnnotation(Extension.class) ;
        
        // A class without Extension is treated as implicit.
        boolean implicit = extAnn==null ||  extAnn.implicit();
        
        // Bean properties are resolved by name from the populated object's runtime class, not its
        // declared type.
        ReflectionBeanPropertyFactory.BeanProperties beanProperties = ReflectionBeanPropertyFactory.getBeanProperties(populated.getClass(), implicit);
       
        
        ConfigBeanDescriptor descriptor = values.getDescriptor();
        
        ConfigBeanProperty[] propertyInfos = descriptor.getPropertyInfos();
        // naplneni hodnotou
        for (int i = 0; i < propertyInfos.length; i++) {
            ConfigBeanProperty propertyInfo = propertyInfos[i];
            // With dirtyOnly, only properties the ConfigBean marks dirty are copied.
            if (dirtyOnly && !propertyInfo.isDirty(values)) {
                continue;
            }
            String name = propertyInfo.getName();
            BeanProperty beanProperty = beanProperties.getProperty(name);
            // Config properties with no matching bean property are ignored.
            if (beanProperty != null) {
                if (isLoading) {
                    // While loading, properties annotated direct are left untouched.
                    if (beanProperty.getAnnotation().direct()) {
                        continue;
                    }
                }
                
                // najdi convertor
                NativeConvertor nativeConvertor = manager.getNativeConvertor(beanProperty);
                Object configValue = values.getValue(name);
                
                // The sessions map is passed through to the convertor unchanged.
                Object javaValue = nativeConvertor.getJavaValue(configValue, sessions);
                
                try {
                    beanProperty.set(populated, javaValue);
                
                } catch (Exception e) {
                    // A failed set is logged at WARNING and the loop continues, so the remaining
                    // properties are still copied.
                    logger.log(Level.WARNING, "Property " + beanProperty.getName()
                            + " refused set operation on value " + javaValue
                            + ". Config bean: " + values.toString()
                            + ", Java bean: " + populated.toString(), e);
                }

            } 
        } 
    }

    // @pre vsechny zadane configBeanProperties musi byt pouzitelne jako bean property
    public Object populateBean(Constructor constructor, ConfigBean values, Map sessions)
            throws IllegalAccessException, InvocationTargetException, InstantiationException {

        Extension extAnn =  (Extension)constructor.getAnnotation(Extension.class) ;
        
        // Same rule as for classes: no Extension on the constructor means implicit.
        boolean implicit = extAnn==null ||  extAnn.implicit();
        
        ReflectionBeanPropertyFactory.ConstructorProperties constrProperties = 
        		ReflectionBeanPropertyFactory.getConstructorProperties(constructor, implicit);
        
        Collection<BeanProperty> beanProps = constrProperties.properties();
        
        ConfigBeanDescriptor descriptor = values.getDescriptor();
 
        // The parameter array gets one slot per constructor property, filled in the iteration
        // order of properties().
        Object[] constrParams = new Object[beanProps.size()];
        
        int i = -1;
        for (BeanProperty beanProperty : beanProps) {
            i++;
            // Looked up by the bean property's name. The precondition above requires every one of
            // them to exist in the descriptor.
            ConfigBeanProperty propertyInfo = descriptor.getPropertyInfo(beanProperty.getName());
            String name = propertyInfo.getName();
            // najdi convertor
            NativeConvertor nativeConvertor = manager.getNativeConvertor(beanProperty);

            Object configValue = values.getValue(name);

            Object javaValue = nativeConvertor.getJavaValue(configValue, sessions);
            constrParams[i] = javaValue;

        } 
        // vytvoreni objektu a naplneni hodnotami
        Object populated = constructor.newInstance(constrParams);
       // Exceptions from newInstance reach the caller unwrapped from logging, including
       // InvocationTargetException when the constructor itself throws.
       return populated; 
    }

   
}
