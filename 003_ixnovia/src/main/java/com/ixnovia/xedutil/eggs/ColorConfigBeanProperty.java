/*
 * Scalar property holding a java.awt.Color. Its COLOR type writes colours as "#rrggbb" and reads
 * either a system-property colour through Color.getColor or a numeric string through Color.decode.
 * Factory builds the property for the Extension annotation and reports Color as its mastered
 * class, which lets ChameleonProperty select it from a Color initial value.
 */
package com.ixnovia.xedutil.eggs;

import java.awt.Color;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Represents a color.
 * 
 */
public class ColorConfigBeanProperty 
extends ScalarConfigBeanProperty {

    public static class Factory 
    implements ConfigBeanPropertyFactory<Extension> {

        /**
         * Only the name is used, so no initial value is set.
         */
        public ColorConfigBeanProperty createProperty(String name, Property property, Extension extendingAnnotation, Class type) {
            return new ColorConfigBeanProperty(name);
        }

        public Class getMasteredClass() {
            return Color.class;
        }
    }
    
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    @ExtendingProperty(Factory.class)
    public @interface Extension {
    }


    public static class ColorTypeEnum extends TypeEnum {
        
		private static final long serialVersionUID = 1L;


		private ColorTypeEnum() {
            super("COLOR", Color.class);
        }
        
        
        @Override
        public String toString(Object value) {
            Color col = (Color)value;
            if (col == null) return null;
            StringBuffer sc = new StringBuffer();
            sc.append("#");
            // getRGB packs alpha into the top byte. Dropping the first two hex digits leaves
            // "#rrggbb", so red gives "#ff0000". The alpha bits are set first, so that
            // toHexString always returns eight digits.
            sc.append(Integer.toHexString(col.getRGB() | 0xff000000).substring(2));
            return sc.toString();
        }
        
        
        @Override
        public Object fromString(String svalue) throws CannotConvertFromStringException {
            // Color.getColor looks the string up as a system property name, so a defined property
            // wins over numeric decoding; it returns null when there is none.
            Color col = Color.getColor(svalue);
            if (col != null) return col;
            try {
                // decode accepts forms such as "#ff0000", "0xff0000" or "16711680" and yields an
                // opaque colour, so a translucent colour written by toString reads back without
                // its alpha.
                col = Color.decode(svalue);
                return col;
            } catch (NumberFormatException e) {
                throw new CannotConvertFromStringException(e, svalue);
            }
        }
        
    }
    
    /**
     * Single shared type instance passed by every constructor.
     */
    public static final ColorTypeEnum COLOR = new ColorTypeEnum();
    
    
	private static final long serialVersionUID = 1L;

	public ColorConfigBeanProperty(String name) {
        this(name, null);
    }
    
    
    public ColorConfigBeanProperty(String name, Color initial) {
        this(name, initial, null, null);
    }
    
    /**
     * The bundle base and class loader provider are passed through to the scalar base unchanged.
     */
    public ColorConfigBeanProperty(String name, Color initial, String bundleBase, I18NConfigBeanProperty.ClassLoaderProvider clProv) {
        super(name, initial, COLOR, bundleBase, clProv);
    }


}
