/*
 * Declares a string-typed scalar configuration property that can be selected by placing the nested
 * Extension annotation on a field or method. That annotation names the nested Factory through
 * ExtendingProperty, and the Factory builds the property from its name alone. The constructors
 * chain down to the four-argument form, filling each omitted argument with null. Validation only
 * delegates to the scalar superclass.
 */
package com.ixnovia.xedutil.eggs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class XPathConfigBeanProperty extends ScalarConfigBeanProperty {

    private static final long serialVersionUID = 1L;
    
    /**
     * Property factory for {@link XPathConfigBeanProperty}.
     *
     */
    public static class Factory implements ConfigBeanPropertyFactory<Extension> {
        @Override
        public XPathConfigBeanProperty createProperty(String name, Property annotation, Extension extendingAnnotation,
                Class returnType) {
            // Only the name is used; the annotation, the extending annotation and the return type
            // are ignored.
            return new XPathConfigBeanProperty(name);
        }
        @Override
        public Class getMasteredClass() {
            // Returning null means this factory names no class as mastered.
            return null;
        }
    }
    
    /**
     * <b>X</b>ML <b>Path</b> property extending annotation. This annotation enables to use {@link XPathConfigBeanProperty}
     * type of {@link ConfigBeanProperty}.
     *
     */
    @java.lang.annotation.Retention(RetentionPolicy.RUNTIME)
    @java.lang.annotation.Target({ElementType.FIELD, ElementType.METHOD})
    @ExtendingProperty(Factory.class)
    public static @interface Extension {
        
    }
    
    public XPathConfigBeanProperty(String name) {
        // Starts the property with no initial value.
        this(name, (String)null);
    }

    public XPathConfigBeanProperty(String name, String initialValue) {
        this(name, initialValue, null, null);
    }

    public XPathConfigBeanProperty(String name, String initialValue,
            String bundleName, I18NConfigBeanProperty.ClassLoaderProvider classLoaderProvider) {
        // The value type is fixed to STRING regardless of how the property was declared.
        super(name, initialValue, STRING, bundleName, classLoaderProvider);
    }

    @Override
    public Object validate(Object value) throws InvalidPropertyValueException {
        // No checks are added beyond those of the scalar superclass.
        value = super.validate(value);
        return value;
    }

}
