package com.ixnovia.xedutil.eggs;

import com.ixnovia.xedutil.time.DateTimeParser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Date;

/**
 * A property whose values are Date's.
 */
public class DateConfigBeanProperty extends ScalarConfigBeanProperty {
    private static final long serialVersionUID = 1;

    /**
     * Creates a DateConfigBeanProperty for fields or methods of type Date marked with Extension.
     */
    public static class Factory implements ConfigBeanPropertyFactory<Extension> {
        public DateConfigBeanProperty createProperty(String name, Property property, Extension extendingAnnotation,
                                                     Class type) {
            return new DateConfigBeanProperty(name);
        }
        public Class getMasteredClass() {return Date.class;}
    }

    public static final DateTypeEnum DATE = new DateTypeEnum();

    public DateConfigBeanProperty(String name) {
        // With no initial value given, the property starts at the time of construction.
        this(name, new Date());
    }

    public DateConfigBeanProperty(String name, Date initial) {
        super(name, initial, DATE);
    }

    public DateConfigBeanProperty(String name, Date initial, String bundleBase) {
        super(name, initial, DATE, bundleBase);
    }

    public DateConfigBeanProperty(String name, Date initial, String bundleBase,
                                  I18NConfigBeanProperty.ClassLoaderProvider clProvider) {
        super(name, initial, DATE, bundleBase, clProvider);
    }

    /**
     * A Date type.
     */
    private static class DateTypeEnum extends ScalarConfigBeanProperty.TypeEnum {
        private static final long serialVersionUID = 1;

        public DateTypeEnum() {
            super("DATE", Date.class);
        }

        /**
         *
         * @param value The value to be converted to string.
         * @return String representation of the value - it's value.getTime().
         */
        @Override
        public String toString(Object value) {
            if (value == null) {
                return null;
            }
            // Stored as epoch milliseconds, for example 1000 ms past the epoch is written "1000".
            return Long.toString(((Date) value).getTime());
        }

        /**
         *
         * @param svalue The string representation of a value
         * @return Date parsed from this string though {@link Long#parseLong} or
         * {@link DateTimeParser#parseDate(String)}.
         * @throws CannotConvertFromStringException If invalid representation
         * is passed
         */
        @Override
        public Object fromString(String svalue) throws CannotConvertFromStringException {
            // Null or empty input gives null, so loadBean leaves the current value unchanged.
            if (svalue == null || "".equals(svalue)) {
                return null;
            }
            try {
                // Plain milliseconds are tried first, so a purely numeric string is always read as
                // epoch milliseconds, never as a date text.
                return new Date(Long.parseLong(svalue));
            } catch (NumberFormatException e) {
                // Only non-numeric text reaches the parser. A null parse result is reported with
                // the original NumberFormatException as the cause.
                Date d = DateTimeParser.parseDate(svalue);
                if (d == null) {
                    throw new CannotConvertFromStringException(e, svalue);
                }
                return d;
            }
        }
    }

    /**
     * An annotation marking a Date property; the property is created by {@link Factory}.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD, ElementType.METHOD })
    @ExtendingProperty(Factory.class)
    public @interface Extension {}
}
