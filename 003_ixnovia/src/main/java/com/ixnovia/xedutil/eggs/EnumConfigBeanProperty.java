/*
 * Restricts a scalar property to a set of Option values, each pairing a stored value with a name
 * and description supplied by a TextualRepresentation. The constructors funnel into one that
 * copies the option array and registers the property with an I18NEnumOptionValue.Type when that is
 * its type. When validating, validate accepts only values equal to some option's value before
 * passing them to the superclass check. The Extension annotation and Factory let a member declare
 * its options through an OptionsProvider class instantiated by reflection.
 */
package com.ixnovia.xedutil.eggs;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Locale;

/**
 * A property that stores an enumerating type. The values and their descriptions are represented by {@link com.ixnovia.xedutil.eggs.EnumConfigBeanProperty.Option} objects.
 */
public class EnumConfigBeanProperty extends ScalarConfigBeanProperty {
    private static final long serialVersionUID = 1L;

    /**
     * Options order by their representation's compareTo and hash by display name, so both depend
     * on repr.
     */
    public static class Option implements Serializable, Comparable {
        private static final long serialVersionUID = 1L;

        private final Object value;
        private final Object metadata;
        private final TextualRepresentation repr;
        /**
         * Set only by the constructors; the forms without the flag pass true.
         */
        private boolean isPreferred;

        /**
         * Shared by every option built from a name and description; it reads those from the MD
         * metadata object.
         */
        private static DefaultTextualRepresentation defaultRepresentation = new DefaultTextualRepresentation();

        public Option(TextualRepresentation repr, Object value, Object metadata) {
            this(repr, value, metadata, true);
        }

        public Option(TextualRepresentation repr, Object value, Object metadata, boolean isPreferred) {
            this.value = value;
            this.repr = repr;
            this.metadata = metadata;
            this.isPreferred = isPreferred;
        }

        public Option(String name, String description, Object value) {
            this(name, description, value, true);
        }

        public Option(String name, String description, Object value, boolean isPreferred) {
            // The name and description travel in the metadata, so getMetadata on such an option
            // returns the MD holder.
            this(defaultRepresentation, value, new DefaultTextualRepresentation.MD(name, description), isPreferred);
        }

        public TextualRepresentation getRepresentation() {
            return repr;
        }

        public boolean isPreferred() {
            return isPreferred;
        }

        public String getName() {
            // Name and description are computed by repr on each call rather than stored in the
            // option.
            return repr.getName(this);
        }


        public String getDescription() {
            return repr.getDescription(this);
        }


        public Object getValue() {
            return value;
        }


        public String toString() {
            return "(" + getName() + "=>" + value + ")";
        }

        public int hashCode() {
            return getName().hashCode();
        }

        public int compareTo(Object o) {
            Option option = (Option) o;
            return repr.compareTo(this, option);
        }


        public Object getMetadata() {
            return metadata;
        }


        /**
         * Works only on options whose metadata is an MD, as the name-and-description constructors
         * create; any other metadata fails the cast.
         */
        private static class DefaultTextualRepresentation implements TextualRepresentation {
            private static final long serialVersionUID = 1L;

            private static class MD implements Serializable {
                private static final long serialVersionUID = 1L;

                private final String name;
                private final String description;

                public MD(String name, String description) {
                    this.name = name;
                    this.description = description;
                }
            }

            public String getName(Option option) {
                return ((MD) option.getMetadata()).name;
            }

            public String getDescription(Option option) {
                return ((MD) option.getMetadata()).description;
            }

            public int compareTo(Option one, Option other) {
                return one.getName().compareTo(other.getName());
            }

        }

        public static interface TextualRepresentation extends Serializable {
            public String getName(Option option);

            public String getDescription(Option option);

            /**
             * Provide a comparison order.
             *
             * @param one   the first one being compared
             * @param other the other one being compared.
             * @return -1 if first option precedes the other, +1 otherwise, 0 if come in the same position.
             */
            public int compareTo(Option one, Option other);
        }

    }

    /**
     * Replaced wholesale by refreshOptions and setOptions; the main constructor leaves it null
     * when given null.
     */
    private Option[] options;                                   // list of enumeration identifiers.
    /**
     * Fixed at construction; when false, validate skips the option check.
     */
    private final boolean validate;

    public EnumConfigBeanProperty(String name, Option[] options, int initialValueIndex) {
        this(name, options, initialValueIndex, (String) null);
    }

    /**
     * Without a type argument the stored type is STRING; constructors without a validate flag turn
     * validation on.
     */
    public EnumConfigBeanProperty(String name, Option[] options, int initialValueIndex, String bundleBase) {
        this(name, options, initialValueIndex, STRING, bundleBase);
    }

    public EnumConfigBeanProperty(String name, Option[] options, int initialValueIndex, TypeEnum type) {
        this(name, options, initialValueIndex, type, null);
    }

    public EnumConfigBeanProperty(String name, Option[] options, int initialValueIndex, TypeEnum type, String bundleBase) {
        this(name, options, initialValueIndex, type, true, bundleBase);
    }

    public EnumConfigBeanProperty(String name, Option[] options, int initialValueIndex, TypeEnum type, boolean validate) {
        this(name, options, initialValueIndex, type, validate, null);
    }

    public EnumConfigBeanProperty(String name, Option[] options, int initialValueIndex, TypeEnum type, boolean validate, String bundleBase) {
        // A negative index means no initial value; otherwise the index must lie within options,
        // for example index 1 of [a, b] starts with b's value.
        this(name, options, initialValueIndex < 0 ? null : options[initialValueIndex].value, type, validate, bundleBase);
    }

    public EnumConfigBeanProperty(String name, Option[] options, Object initialValue, TypeEnum type, boolean validate) {
        this(name, options, initialValue, type, validate, null);
    }

    public EnumConfigBeanProperty(String name, Option[] options, Object initialValue, TypeEnum type, boolean validate, String bundleBase) {
        this(name, options, initialValue, type, validate, bundleBase, null);
    }

    public EnumConfigBeanProperty(String name, Option[] options, Object initialValue, TypeEnum type, boolean validate,
                                  String bundleBase, I18NConfigBeanProperty.ClassLoaderProvider clProvider) {
        super(name, initialValue, type, bundleBase, clProvider);
        // Lets an I18NEnumOptionValue.Type reach back to this property.
        if (type instanceof I18NEnumOptionValue.Type) {
            ((I18NEnumOptionValue.Type) type).setProperty(this);
        }
        this.validate = validate;
        if (options != null) {
            // The caller's array is copied so later changes to it do not alter the options.
            this.options = new Option[options.length];
            System.arraycopy(options, 0, this.options, 0, options.length);
        }
    }

    public Option[] getOptions() {
        // Returns a copy, so callers cannot reorder or replace entries of the internal array.
        Option[] options = new Option[this.options.length];
        System.arraycopy(this.options, 0, options, 0, this.options.length);
        return options;
    }

    public Option getOptionForValue(Object value) {
        for (int i = 0; i < options.length; i++) {
            Option option = options[i];
            Object optval = option.getValue();
            // Matches by identity or equals, so a null value finds an option whose value is null;
            // the first match in array order wins and no match gives null.
            if (optval == value || (value != null && value.equals(optval))) {
                return option;
            }
        }
        return null;
    }


    /**
     * Final, so subclasses change the source of options only through refreshOptionsInternal; the
     * default keeps the current array.
     */
    public final void refreshOptions() {
        options = refreshOptionsInternal();
    }


    protected Option[] refreshOptionsInternal() {
        return options;
    }


    public void setOptions(Option[] options) {
        this.options = options;
    }

    public boolean isValidating() {
        return validate;
    }

    public Object validate(Object value) throws InvalidPropertyValueException {
        // With validation off, any value goes straight to the superclass check.
        if (!validate) return super.validate(value);
        for (int i = 0; i < options.length; i++) {
            Option option = options[i];
            Object optVal = option.getValue();
            // A null option value admits only a null value, which is returned without the
            // superclass check; a non-null option admits an equal value only after super.validate.
            if (optVal == null) {
                if (value == null) return value;
            } else {
                if (optVal.equals(value))
                    return super.validate(value);
            }

        }
        // no appropriate value has been found
        throw new InvalidPropertyValueException("The '" + value + "' value is not among the options. Options:"
                + printOptions(), this, value);
    }

    private String printOptions() {
        // Produces text like {(a=>1),(b=>2),} for the error message, with a comma after every
        // option.
        StringBuffer buf = new StringBuffer();
        buf.append('{');
        for (int i = 0; i < options.length; i++) {
            Option option = options[i];
            buf.append(option.toString());
            buf.append(',');
        }
        buf.append('}');
        return buf.toString();
    }

    public void preloadOptions(Locale[] locales) {
        // Preloads each option value three times: once with no feature, then with the features
        // named value and description.
        preloadOptions(locales, null);
        preloadOptions(locales, "value");
        preloadOptions(locales, "description");
    }

    public void preloadOptions(Locale[] locales, String feature) {
        for (int i = 0; i < options.length; i++) {
            Option option = options[i];
            preload(option.getValue(), locales, feature);
        }
    }


    /**
     * Kept at run time so the Factory named by ExtendingProperty can read it from fields, methods
     * and parameters.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({
            ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER
    })
    @ExtendingProperty(Factory.class)
    public @interface Extension {
        // The provider class is created with newInstance, so it needs an accessible no-argument
        // constructor.
        Class<? extends OptionsProvider> options();

        int initialIndex() default 0;

        boolean validate() default true;
    }

    public static class Factory implements ConfigBeanPropertyFactory {
        public EnumConfigBeanProperty createProperty(String name, Property property, Annotation extendingAnnotation, Class type) {
            try {
                Extension extension = (Extension) extendingAnnotation;
                OptionsProvider optProv = extension.options().newInstance();
                // A one-element array preset to STRING that the provider may overwrite to choose
                // the property's type; element 0 is read after getOptions returns.
                TypeEnum[] type2 = new TypeEnum[]{
                        STRING
                };
                Option[] options = optProv.getOptions(name, property, extension, type2);
                // initialIndex defaults to 0, so the first option is the starting value unless the
                // annotation says otherwise.
                return new EnumConfigBeanProperty(name, options, extension.initialIndex(), type2[0], extension.validate());
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        public Class getMasteredClass() {
            return null;
        }
    }


}
