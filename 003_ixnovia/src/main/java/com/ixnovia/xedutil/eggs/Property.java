package com.ixnovia.xedutil.eggs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies a property in a ConfigBean class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface Property {
    /**
     * Marks an undefined value.
     */
    String UNDEF = "";

    /**
     * Contains the property name.
     */
    String name() default UNDEF;
    /**
     * Determines whether the property is read-only.
     */
    boolean readOnly() default false;
    /**
     * Specifies the expert level of the property.
     */
    ExpertLevel expert() default ExpertLevel.medium;
    /**
     * Determines whether the property is nullable.
     */
    boolean nullable() default true;
    /**
     * The initial value of the property, written as a string.
     */
    String value() default "";
    /**
     * Determines the handling of empty string values.
     */
    boolean emptyString() default false;
    /**
     * Determines whether the Java field is initialized directly.
     */
    boolean direct() default false;
    /**
     * Specifies the initial value provider class specifically associated with the value.
     */
    Class<? extends InitialValueProvider> init() default NO_INITIAL_VALUE_CLASS.class;
}
