package com.ixnovia.xedutil.eggs;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/**
 * Is the type-safe base class for simple configuration types.
 */
public class ScalarConfigBeanProperty extends I18NConfigBeanProperty {
    private static final long serialVersionUID = 1L;

    /**
     * Type descriptor for scalar values. Each instance maps to one Java class and converts values
     * to and from strings.
     */
    public static abstract class TypeEnum implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final Class clazz;
        
        /**
         * Returns itself, so the instance is serialized as is. readResolve then swaps it for the
         * registered instance on reading.
         */
        protected Object writeReplace() throws ObjectStreamException {
            return this;
        }

        /**
         * Deserialization returns the registered instance with the same name, so identity checks
         * like type == INTEGER keep working. Unregistered names keep the deserialized copy.
         */
        protected Object readResolve() throws ObjectStreamException {
            Object singleton = types.get(name);
            if (singleton != null) return singleton;

            return this;
        }

        /**
         * Shared name registry. A later registration under the same name replaces the earlier one
         * in lookups and in readResolve.
         */
        private static final Map types = new HashMap();
        protected TypeEnum(String name, Class clazz) {
            this(name, clazz, true);
        }
        /**
         * With register false, the instance is absent from getEnum and is never the target of
         * readResolve.
         */
        protected TypeEnum(String name, Class clazz, boolean register) {
            this.name = name;
            this.clazz = clazz;
            if (register) {
                types.put(name, this);
            }
        }

        public String toString() {
            return name;
        }
        
        public Class getJavaClass() {
            return clazz;
        }

        public static TypeEnum getEnum(String name) {
            return (TypeEnum)types.get(name);
        }
        
        /**
         * Converts a value to its string representation.
         * @param value the input value to convert
         * @return the output string
         * @throws CannotConvertToStringException the conversion failed.
         */
        public abstract String toString(Object value) throws CannotConvertToStringException;
        /**
         * Creates an instance of the object from a string.
         * @param svalue the string to get input from or <code>null</code>.
         * @throws CannotConvertFromStringException throws when cannot convert.
         * @return the result value of type acceptable for the enumeration
         */
        public abstract Object fromString(String svalue) throws CannotConvertFromStringException;
        /**
         * Checks whether this value can be converted to the Java type referenced by the enum.
         * @param value the object to check (may by <code>null</code>).
         * @return <code>true</code> if this object can be converted to the java type, <code>false</code> otherwise.
         */
        public boolean canConvert(Object value) {
            // Null always counts as convertible. Values not of the class fall through to
            // _canConvert, which by default rejects them.
            return value == null || clazz.isInstance(value) || _canConvert(value);
        }
        /**
         * Converts the value in a safe form to the java type represented by the enum. If the conversion is not
         * possible, an exception will be thrown, but <code>null</code> value will be returned if the parameter
         * specified is <code>null</code>.
         * @param value the value to convert
         * @throws IllegalArgumentException the conversion was not possible
         * @return the result of conversion if object supports conversion, otherwise the same object.
         */
        public Object convert(Object value) throws IllegalArgumentException {
            // Because canConvert accepts null, null comes back as null. Instances of the class are
            // returned unchanged, and anything else goes through _convert.
            if (!canConvert(value)) throw new IllegalArgumentException("Cannot convert " + value + " to " + this + " type");
            if (value == null) return null;
            if (clazz.isInstance(value)) return value;
            return _convert(value);
        }
        /**
         * Hook for subclasses to accept foreign values that they convert. The default rejects all.
         */
        protected boolean _canConvert(Object value) {
            return false;
        }
        /**
         * The default conversion returns its input, so a foreign value passes through without
         * change.
         */
        protected Object _convert(Object value) {
            return value;
        }
    }

    /**
     * Each constant registers itself by name during class initialization, so getEnum finds these
     * names once this class has loaded.
     */
    public static final TypeEnum BOOLEAN   = new BooleanTypeEnum();
    public static final TypeEnum BYTE      = new ByteTypeEnum();
    public static final TypeEnum CHAR      = new CharTypeEnum();
    public static final TypeEnum SHORT     = new ShortTypeEnum();
    public static final TypeEnum INTEGER   = new IntegerTypeEnum();
    public static final TypeEnum LONG      = new LongTypeEnum();
    public static final TypeEnum FLOAT     = new FloatTypeEnum();
    public static final TypeEnum DOUBLE    = new DoubleTypeEnum();
    public static final TypeEnum STRING    = new StringTypeEnum();
    public static final TypeEnum CLASS     = new ClassTypeEnum();
    /**
     * Accepts any Object but cannot round-trip through strings, except for null and the empty
     * string.
     */
    public static final TypeEnum INDIFF    = new ObjectTypeEnum();

    private final TypeEnum type;
    
    public ScalarConfigBeanProperty(String name, Object initial, TypeEnum type) {
        this(name, initial, type, null);
    }    

    public ScalarConfigBeanProperty(String name, Object initial, TypeEnum type, String bundleBase) {
        this(name, initial, type, bundleBase, null);
    }    
    
    public ScalarConfigBeanProperty(String name, Object initial, TypeEnum type, String bundleBase, ClassLoaderProvider clProvider) {
        super(name, bundleBase, initial, clProvider);
        this.type = type;
    }
    
    public Class getType() {
        return type.clazz;
    }

    /**
     * A one-element array is validated as its single element. Any other length, including zero, is
     * rejected.
     */
    protected Object validateArray(ConfigBean bean, Object values, int length) 
    throws InvalidPropertyValueException {
        if (length == 1) return validate(Array.get(values, 0));
        throw new InvalidPropertyValueException(
                "Arrays not supported", this, values);
    }

    public TypeEnum getScalarType() {
        return type;
    }
    
    /**
     * Converts the value to the Java class of the type and validates it.
     * @param value the value to check
     * @return the converted and validated value
     * @throws InvalidPropertyValueException if the object cannot be converted to the type specified for the value.
     */
    public Object validate(Object value) throws InvalidPropertyValueException {
        try {
            // Converts before the parent validation, so super.validate sees a value of the target
            // class.
            value = type.convert(value);
        }
        catch (IllegalArgumentException e) {
            // This point is reached only for a non-null value, because convert accepts null.
            // Calling getClass here therefore cannot fail on null.
            throw new InvalidPropertyValueException(e, "Type of the value (" + value + ") must be an instance of " + type.clazz.getName()
                                                  + " but the type is " + value.getClass().getName(), this, value);
        }

        return super.validate(value);
    }

    /**
     * Converts a value to String to store in the document.
     * @param value the value to convert
     * @return the converted string
     * @throws CannotConvertToStringException if conversion using standard methods was not possible.
     */    
    public String toString(Object value) throws CannotConvertToStringException {
        return type.toString(value);
    }

    /**
     * Converts a string value to an Object of the expected type.
     * @param svalue the string to convert
     * @return the converted object
     * @throws CannotConvertFromStringException if conversion using standard methods was not possible
     */    
    public Object fromString(String svalue) throws CannotConvertFromStringException {
        return type.fromString(svalue);
    }

    /**
     * Shared pattern for the numeric types: toString gives null for null. fromString maps null and
     * the empty string to null, and turns a parse failure into CannotConvertFromStringException.
     * For example, "42" becomes 42 and "4x" throws.
     */
    private static class IntegerTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;
        private IntegerTypeEnum() {
            super("INTEGER", Integer.class);
        }

        public String toString(Object value) {
            if (value == null)
                return null;
            return "" + value;
        }

        public Object fromString(String svalue) throws CannotConvertFromStringException {
            if (svalue != null && !"".equals(svalue))
                try {
                    return new Integer(svalue);
                }
                catch (NumberFormatException e) {
                    throw new CannotConvertFromStringException(e, svalue);
                }

            return null;
        }
    }

    private static class LongTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;
        private LongTypeEnum() {
            super("LONG", Long.class);
        }

        public String toString(Object value) {
            if (value == null)
                return null;
            return "" + value;
        }

        public Object fromString(String svalue) throws CannotConvertFromStringException {
            if (svalue != null && !"".equals(svalue))
                try {
                    return new Long(svalue);
                }
                catch (NumberFormatException e) {
                    throw new CannotConvertFromStringException(e, svalue);
                }

            return null;
        }
    }

    private static class StringTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;
        private StringTypeEnum() {
            super("STRING", String.class);
        }

        public String toString(Object value) {
            return value == null ? null : value.toString();
        }

        /**
         * Passes strings through unchanged. The empty string stays empty and is not mapped to
         * null.
         */
        public Object fromString(String svalue) {
            return svalue;
        }
    }

    private static class ClassTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;
        private ClassTypeEnum() {
            super("CLASS", Class.class);
        }

        public String toString(Object value) {
            return value == null ? null : ((Class) value).getName();
        }

        /**
         * Loads through Class.forName. Unlike the other types, the empty string is not treated as
         * null.
         */
        public Object fromString(String svalue) throws CannotConvertFromStringException {
            try {
                return svalue == null ? null : Class.forName(svalue);
            }
            catch (ClassNotFoundException e) {
                throw new CannotConvertFromStringException(e, svalue);
            }
        }
    }

    private static class DoubleTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;
        private DoubleTypeEnum() {
            super("DOUBLE", Double.class);
        }

        public String toString(Object value) {
            if (value == null)
                return null;
            return "" + value;
        }

        public Object fromString(String svalue) throws CannotConvertFromStringException {
            if (svalue != null && !"".equals(svalue))
                try {
                    return new Double(svalue);
                }
                catch (NumberFormatException e) {
                    throw new CannotConvertFromStringException(e, svalue);
                }

            return null;
        }
    }

    private static class BooleanTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;
        private BooleanTypeEnum() {
            super("BOOLEAN", Boolean.class);
        }

        public String toString(Object value) {
            if (value == null) 
                return null;
            return "" + value;
        }

        /**
         * Boolean.valueOf yields false for any text other than "true", ignoring case, so "yes"
         * parses as false and never throws.
         */
        public Object fromString(String svalue) {
            if (svalue != null && !"".equals(svalue))
                return Boolean.valueOf(svalue);

            return null;
        }
    }

    private static class ObjectTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;
        private ObjectTypeEnum() {
            super("INDIFF", Object.class);
        }

        /**
         * Only null can be written. Any other value is rejected, since there is no string form.
         */
        public String toString(Object value) throws CannotConvertToStringException {
            if (value == null) 
                return null;
            throw new CannotConvertToStringException(null, value);
        }

        /**
         * Only null or the empty string can be read, and either gives null.
         */
        public Object fromString(String svalue) throws CannotConvertFromStringException {
            if (svalue != null && !"".equals(svalue))
                throw new CannotConvertFromStringException(null, svalue);
            return null;
        }
    }

    private static class ByteTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;
        private ByteTypeEnum() {
            super("BYTE", Byte.class);
        }

        public String toString(Object value) {
            if (value == null)
                return null;
            return "" + value;
        }

        public Object fromString(String svalue) throws CannotConvertFromStringException {
            if (svalue != null && !"".equals(svalue))
                try {
                    return new Byte(svalue);
                }
                catch (NumberFormatException e) {
                    throw new CannotConvertFromStringException(e, svalue);
                }

            return null;
        }
    }

    private static class ShortTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;
        private ShortTypeEnum() {
            super("SHORT", Short.class);
        }

        public String toString(Object value) {
            if (value == null)
                return null;
            return "" + value;
        }

        public Object fromString(String svalue) throws CannotConvertFromStringException {
            if (svalue != null && svalue.length() != 0)
                try {
                    return new Short(svalue);
                }
                catch (NumberFormatException e) {
                    throw new CannotConvertFromStringException(e, svalue);
                }

            return null;
        }
    }

    private static class CharTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;
        private CharTypeEnum() {
            super("CHAR", Character.class);
        }

        public String toString(Object value) {
            if (value == null)
                return null;
            return "" + value;
        }

        /**
         * Keeps only the first character. For example, "abc" becomes 'a'.
         */
        public Object fromString(String svalue) throws CannotConvertFromStringException {
            if (svalue != null && svalue.length() != 0)
                try {
                    return new Character(svalue.charAt(0));
                }
                catch (NumberFormatException e) {
                    throw new CannotConvertFromStringException(e, svalue);
                }

            return null;
        }
    }

    private static class FloatTypeEnum extends TypeEnum {
        private static final long serialVersionUID = 1L;
        private FloatTypeEnum() {
            super("FLOAT", Float.class);
        }

        public String toString(Object value) {
            if (value == null)
                return null;
            return "" + value;
        }

        public Object fromString(String svalue) throws CannotConvertFromStringException {
            if (svalue != null && svalue.length() != 0)
                try {
                    return new Float(svalue);
                }
                catch (NumberFormatException e) {
                    throw new CannotConvertFromStringException(e, svalue);
                }

            return null;
        }
    }
}
