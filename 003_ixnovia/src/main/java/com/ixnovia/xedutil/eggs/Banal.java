/*
 * Links a plain object to a ConfigBean built from it, so the bean's properties can be edited and
 * written back into the object. After each bean change, populate runs if the BanalContext has
 * autopopulation on, and then the registered listeners are informed. Properties that refer to
 * other objects are MappedObjectProperty instances whose choices come from the shared sessions map
 * of named objects. A name not yet in that map is remembered in prebound and resolved by bind,
 * which BanalContext calls when it adds a Banal. store and load save and restore the bean in a DOM
 * element.
 */
package com.ixnovia.xedutil.eggs;

import com.ixnovia.ext.Extension;
import com.ixnovia.xedutil.eggs.analyze.BasicAnnotatedPropertyManager;
import com.ixnovia.xedutil.eggs.analyze.ConfigBeanBuilder;
import com.ixnovia.xedutil.eggs.analyze.FKeyConfigBeanPropertyFactory;
import com.ixnovia.xedutil.eggs.analyze.Name2ObjectConvertor;
import com.ixnovia.xedutil.eggs.analyze.NativeConvertor;
import com.ixnovia.xedutil.eggs.analyze.Populator;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class Banal<T> {

    private final BanalContext bctx;
    private final T banalysed;
    private final Populator populator;
    private final ConfigBean bean;
    private final String name;
    private final Map sessions;
    private final Map<String, String> prebound = new HashMap<String, String>();
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final ConfigBeanBuilder builder;

    Banal(BanalContext bctx, Constructor<T> banalysedConstructor, String name, Map sessions) {
        throw new UnsupportedOperationException();
    }    

    Banal(BanalContext bctx, T banalysed, String name, Map sessions) {
        this(bctx, banalysed, name, sessions, null);
    }
    
    /**
     * With no manager given, a default one is used that converts nothing and builds
     * object-reference properties through ObjectPropertyFactory. Fields are assigned before
     * createConfigBean runs because that factory and buildOptions read banalysed and sessions
     * during it.
     */
    Banal(BanalContext bctx, T banalysed, String name, Map sessions, BasicAnnotatedPropertyManager aman) {
        
        if(aman == null) aman = new BasicAnnotatedPropertyManager(NativeConvertor.NO_CONVERSION, new ObjectPropertyFactory());
        
        this.bctx = bctx;
        this.name = name;
        this.banalysed = banalysed;
        this.sessions = sessions;
        builder = new ConfigBeanBuilder(aman);
        populator = new Populator(aman);
        bean = builder.createConfigBean(banalysed, name);
    
        bean.addPropertyChangeListener(new PropertyChangeListenerImpl(){
            public void afterPropertyChanged(ConfigBean configBean, ConfigBeanProperty property, Object oldValue, Object newValue) {

                // propagate changes to banalysed on the fly
                if(bctx.isAutopopulation()){
                    // Writes all bean values back into the object after every single change, so
                    // the object follows the bean while autopopulation is on.
                    populate();
                }

                for (Listener l : listeners) {
                    l.onChange(Banal.this, property);
                }
            }
        });
    
    }
    
    public void addListener(Listener l){
        listeners.add(l);
    }
    
    public void removeListener(Listener l){
        listeners.remove(l);
    }
    
    public BanalContext getContext(){
        return bctx;
    }
    
    public String getName() {
        return name;
    }
    
    public ConfigBean getBean() {
        return bean;
    }
        
    public T getBanalysed() {
        return banalysed;
    }
    
    /**
     * Populate the banalysed object from ConfigBean data.
     */
    public void populate() {
        populator.populateBean(banalysed, bean, sessions, bctx.isLoading(), true);
    }
    
    /**
     * Recreate the ConfigBeanData from the banalysed object.
     */
    public void refresh() {
        // Builds a throwaway bean from the object's current state and copies its values into the
        // existing bean, so listeners registered on that bean stay attached.
        ConfigBean newBean = builder.createConfigBean(banalysed, "id"); // bean name does not matter.
        bean.copyProperties(newBean);
    }
    
    public void setValue(String propertyName, Object propertyValue) throws InvalidPropertyValueException {
        // An unknown property name gives IllegalArgumentException; a value the property rejects
        // gives InvalidPropertyValueException.
        ConfigBeanProperty p = bean.getDescriptor().getPropertyInfo(propertyName);
        if (p == null) {
            throw new IllegalArgumentException(propertyName + " property does not exist");
        }
        p.setValue(bean, propertyValue);
    }

    /**
     * Records that the property should later point to the object registered under objectName; a
     * later call for the same property replaces the earlier name.
     */
    public void prebind(String property, String objectName){
        prebound.put(property, objectName);
    }
    
    void bind(){

        // Bound names are collected and removed after the loop, since removing from prebound while
        // iterating its entry set would fail.
        Set<String> boundRefs = new HashSet<String>();
        for (Map.Entry<String, String> entry : prebound.entrySet()) {
            
            String refName = entry.getValue();
            // Names still absent from sessions stay pending for a later bind.
            if(!sessions.containsKey(refName)) continue;
            
            Object object = sessions.get(refName);
            try {
                String propName = entry.getKey();
                // The cast holds for entries made by MappedObjectTypeEnum.fromString, which only
                // serves mapped-object properties.
                MappedObjectProperty p = (MappedObjectProperty)bean.getDescriptor().getPropertyInfo(propName);
                if (p == null) {
                    throw new IllegalArgumentException(entry.getKey() + " property does not exist");
                }
                p.setValue(bean, object);
                // Refreshes the choice list so it includes objects added to sessions since the
                // property was built.
                p.rebuildOptions();
                boundRefs.add(propName);
            } catch (InvalidPropertyValueException e) {
                throw new RuntimeException(e);
            }
        }

        for (String boundRef : boundRefs) {
            prebound.remove(boundRef);
        }

        // Runs whether or not anything was bound in this call.
        if(bctx.isAutopopulation()){
            populate();
        }

    }

    private class ObjectPropertyFactory implements FKeyConfigBeanPropertyFactory {
        
        public ConfigBeanProperty create(SimpleProperty simpleProperty) {
            String bundle = null;
            // The bundle is the bundleName of an @Extension on the object's class, or null when
            // the class has no such annotation.
            Extension ext = banalysed.getClass().getAnnotation(Extension.class);
            if(ext != null){
                bundle = ext.bundleName();
            }
            return new MappedObjectProperty(simpleProperty, bundle);
        }

        public ScalarConfigBeanProperty.TypeEnum getTypeEnum() {
            return ScalarConfigBeanProperty.INDIFF;
        }
        
    }

    public void store(Element element){
        ConfigBeanUtils.storeBean(bean, element);
        // This attribute is what BanalContext.loadBanal reads back as the Banal's name.
        element.setAttribute("___name", name);
    }
    
    void load(Element element) throws InvalidPropertyValueException{
        ConfigBeanUtils.loadBean(bean, element, Collections.emptySet());
    }
    
    public class MappedObjectTypeEnum extends ScalarConfigBeanProperty.TypeEnum {

        private final Name2ObjectConvertor convertor;
        private final SimpleProperty simpleProperty;

        public MappedObjectTypeEnum(SimpleProperty simpleProperty) {
            super("mappedObjectType", simpleProperty.getType(), false);
            this.simpleProperty = simpleProperty;
            convertor = new Name2ObjectConvertor(sessions);
        }

        public String toString(Object value) throws CannotConvertToStringException {
            try {
                // Turns a referenced object into its registered name; any failure is wrapped as
                // CannotConvertToStringException.
                return (String)convertor.getConfigValue(value);
            } catch (Exception e) {
                throw new CannotConvertToStringException(e, value);
            }
        }

        public Object fromString(String svalue) throws CannotConvertFromStringException {

            // A null result means no object is registered under that name yet, so the name is
            // prebound and the property stays null until bind finds it. For example, loading a
            // property owner with value b1 before b1 exists leaves owner null, with owner prebound
            // to b1. Adding a Banal named b1 later sets it.
            Object object = convertor.getJavaValue(svalue, sessions);
            if(object == null){
                prebind(simpleProperty.getName(), svalue);
            }
            return object;
        
        }
    }

    /**
     * The first option carries a null value. After it comes one option per non-null session value
     * that is an instance of type, labelled by its key. With sessions a mapped to a String and b
     * to an Integer, and type Integer, this yields the null option then b. Order after the first
     * follows HashMap iteration.
     */
    private EnumConfigBeanProperty.Option[] buildOptions(Class type) {
        List<EnumConfigBeanProperty.Option> options = new ArrayList<EnumConfigBeanProperty.Option>();

        options.add(new EnumConfigBeanProperty.Option("null", "", null)); 

        Set<Map.Entry> entries = sessions.entrySet();
        for (Map.Entry entry : entries) {
            Object val = entry.getValue();
            if (val != null && type.isInstance(val)) {
                options.add(new EnumConfigBeanProperty.Option(entry.getKey().toString(), "", val));
            }
                
        }
        return options.toArray(new EnumConfigBeanProperty.Option[options.size()]);
    }
    
    private class MappedObjectProperty extends EnumConfigBeanProperty {

        public MappedObjectProperty(SimpleProperty simpleProperty, String bundle) {
            super(simpleProperty.getName(), 
                buildOptions(simpleProperty.getType()), 
                -1, new MappedObjectTypeEnum(simpleProperty), false, bundle);
        }

        /**
         * Rebuilds from getType() so the choices match sessions as it is now.
         */
        private void rebuildOptions() {
            setOptions(buildOptions(getType()));
        }
    }

    public interface Listener {
        /**
         * Called after each change of one of the bean's properties.
         */
        public void onChange(Banal banal, ConfigBeanProperty property);
    }

}
