/*
 * Stores java.awt.Font values in a scalar property through the FONT type, which writes a font as
 * six semicolon-separated attribute fields and parses them back. The Factory builds a plain
 * FontConfigBeanProperty for any member marked with Extension, and reports Font as the class it
 * handles. Every constructor uses FONT as the type.
 */
package com.ixnovia.xedutil.eggs;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Fonts as properties
 */
public class FontConfigBeanProperty extends ScalarConfigBeanProperty {
    private static final long serialVersionUID = 1L;

    @ExtendingProperty(Factory.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target({
            ElementType.FIELD, ElementType.METHOD
    })
    public @interface Extension {
    }


    public static class Factory implements ConfigBeanPropertyFactory<Extension> {
        public FontConfigBeanProperty createProperty(String name, Property property, Extension extension, Class type) {
            return new FontConfigBeanProperty(name);
        }


        public Class getMasteredClass() {
            return Font.class;
        }

    }

    private static class FontTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;

        private FontTypeEnum() {
            super("NAME", Font.class);
        }

        public String toString(Object value) {
            // A loosely defined textual representation of the font attributes:
            // family;weight;posture;size;superscript;width

            Font f = (Font) value;
            // Each field is read from the font's attribute map and appended with its toString, so
            // an absent attribute is written as null.
            Map attrs = f.getAttributes();
            String family = (String) attrs.get(TextAttribute.FAMILY);
            Float weight = (Float) attrs.get(TextAttribute.WEIGHT);
            Float posture = (Float) attrs.get(TextAttribute.POSTURE);
            Float size = (Float) attrs.get(TextAttribute.SIZE);
            Integer superscript = (Integer) attrs.get(TextAttribute.SUPERSCRIPT);
            Float width = (Float) attrs.get(TextAttribute.WIDTH);

            StringBuffer sb = new StringBuffer(family);
            sb.append(';');
            sb.append(weight);
            sb.append(';');
            sb.append(posture);
            sb.append(';');
            sb.append(size);
            sb.append(';');
            sb.append(superscript);
            sb.append(';');
            sb.append(width);

            return sb.toString();
        }

        public Object fromString(String svalue) throws CannotConvertFromStringException {
            try {
                // Tokens are read in the order toString writes them: family, weight, posture,
                // size, superscript, width; tokens after the sixth are ignored.
                StringTokenizer tk = new StringTokenizer(svalue, ";");
                String family = tk.nextToken();
                Float weight = new Float(tk.nextToken());
                Float posture = new Float(tk.nextToken());
                Float size = new Float(tk.nextToken());
                // Superscript is parsed as an integer and the other numeric fields as floats; for
                // example "Serif;1.0;0.0;12.0;0;1.0" yields family Serif and size 12.0.
                Integer superscript = new Integer(tk.nextToken());
                Float width = new Float(tk.nextToken());
                // The font is built from this attribute map, so only these six attributes are set.
                Map attrs = new HashMap();
                attrs.put(TextAttribute.FAMILY, family);
                attrs.put(TextAttribute.WEIGHT, weight);
                attrs.put(TextAttribute.POSTURE, posture);
                attrs.put(TextAttribute.SIZE, size);
                attrs.put(TextAttribute.SUPERSCRIPT, superscript);
                attrs.put(TextAttribute.WIDTH, width);
                return new Font(attrs);

            } catch (NoSuchElementException e) {
                throw new CannotConvertFromStringException(e, svalue);
            } catch (NumberFormatException e) {
                throw new CannotConvertFromStringException(e, svalue);
            }
        }
    }

    public FontConfigBeanProperty(String name) {
        // The single-name form starts with no initial font.
        this(name, null);
    }


    public FontConfigBeanProperty(String name, Font initial, String bundeleBase, I18NConfigBeanProperty.ClassLoaderProvider clProv) {
        super(name, initial, FONT, bundeleBase, clProv);
    }

    public FontConfigBeanProperty(String name, Font initial) {
        this(name, initial, null, null);
    }

    /**
     * Shared by all instances; declared after the constructors, but as a static field it is set
     * before any constructor runs.
     */
    public static final FontTypeEnum FONT = new FontTypeEnum();
}
