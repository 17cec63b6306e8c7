package com.ixnovia.xedutil.eggs.analyze;

import com.ixnovia.xedutil.eggs.ConfigBeanProperty;
import com.ixnovia.xedutil.eggs.DelimitedValuesConfigBeanProperty;
import com.ixnovia.xedutil.eggs.ScalarConfigBeanProperty;
import com.ixnovia.xedutil.eggs.SimpleProperty;

/**
 * Collection properties are always stored as one delimited string property; subclasses differ only
 * in the manipulator that rebuilds the Java collection.
 */
public abstract class AbstractCollectionConfigBeanPropertyFactory implements FKeyConfigBeanPropertyFactory {

    /**
     * Creates Manipulator for collection type with given component type.
     * @param itemClass the component type.
     * @return the new manipulator.
     */
    abstract public NativeDelimiterConvertor.Manipulator createManipulator(Class itemClass);
    
    /**
     * This method returns null because objects of this factory just service their properties and their values
     * are strings in configuration file.
     * {@inheritDoc}
     */
    @Override
    public ScalarConfigBeanProperty.TypeEnum getTypeEnum() {
        return null;
    }

    @Override
    public ConfigBeanProperty create(SimpleProperty javaBeanProperty) {
        // The configuration key is the Java property name as it stands.
        String fkey = javaBeanProperty.getName();
        char delimiter = BasicAnnotatedPropertyManager.DEFAULT_DELIMITER;
        // Null initial value; values are joined with ';', so an element holding ';' would be split
        // apart on read.
        return new DelimitedValuesConfigBeanProperty(fkey, null, delimiter);
    }
    
    /**
     * Represents type of array values.
     * 
     *
     */
    public static class ArrayFactory extends AbstractCollectionConfigBeanPropertyFactory {
        @Override
        public NativeDelimiterConvertor.Manipulator createManipulator(Class itemClass) {
            // Only the array manipulator needs the item class, to create an array of the right
            // component type.
            return new NativeDelimiterConvertor.ArrayManipulator(itemClass);
        }
    }

    /**
     * Represents type of list values.
     * 
     *
     */
    public static class ListFactory extends AbstractCollectionConfigBeanPropertyFactory {
        @Override
        public NativeDelimiterConvertor.Manipulator createManipulator(Class itemClass) {
            // The item class is ignored here, unlike for arrays.
            return new NativeDelimiterConvertor.ListManipulator();
        }
    }
    
    /**
     * Represents type of set values.
     * 
     *
     */
    public static class SetFactory extends AbstractCollectionConfigBeanPropertyFactory {
        @Override
        public NativeDelimiterConvertor.Manipulator createManipulator(Class itemClass) {
            return new NativeDelimiterConvertor.SetManipulator();
        }
    }
}
