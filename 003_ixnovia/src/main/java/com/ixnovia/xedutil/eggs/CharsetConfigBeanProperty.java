/*
 * Enum property whose options are the charsets the running JVM reports, with "UTF-8" as the
 * initial value. Factory builds it for fields or methods carrying the Extension annotation.
 */
package com.ixnovia.xedutil.eggs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.SortedMap;

/**
 * The class represents a charset.
 *
 */
public class CharsetConfigBeanProperty extends EnumConfigBeanProperty {
    
	private static final long serialVersionUID = 1L;
	
	public static class Factory 
	implements ConfigBeanPropertyFactory<Extension> {

        /**
         * Only the name is used; the annotations and the type are ignored.
         */
        public CharsetConfigBeanProperty createProperty(String name, Property property, Extension extendingAnnotation, Class type) {
            return new CharsetConfigBeanProperty(name);
        }

        public Class getMasteredClass() {
            // A null mastered class never equals a value's class, so
            // ChameleonProperty.setInitialValue never selects this property by value.
            return null;
        }
    }
    
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    @ExtendingProperty(Factory.class)
    public @interface Extension {
    }
	
	
	public CharsetConfigBeanProperty(String name) {
        this(name, null);
    }
    
    
    public CharsetConfigBeanProperty(String name, String bundleBase) {
        super(name, prepare(), "UTF-8", STRING, false, bundleBase);
    }
    
    
	/**
	 * Charset.availableCharsets is sorted by canonical name, so the options follow that order;
	 * each charset name is passed for all three Option arguments, and i advances in the loop
	 * header together with the iterator.
	 */
	private static Option[] prepare() {
        SortedMap<String, Charset> m = Charset.availableCharsets();
        Option[] opts = new Option[m.size()];
        int i = 0;
        for (Iterator<String> it = m.keySet().iterator(); it.hasNext(); i++) {
            String charsetName = it.next();
            opts[i] = new Option(charsetName, charsetName, charsetName);
        }
        return opts;
    }

}
