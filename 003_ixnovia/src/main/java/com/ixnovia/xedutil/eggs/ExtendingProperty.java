/*
 * Marks an annotation type with the factory class that builds properties for members carrying it;
 * kept at run time for reflective lookup.
 */
package com.ixnovia.xedutil.eggs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation of annotations for properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE})
public @interface ExtendingProperty {
    Class<? extends ConfigBeanPropertyFactory> value();
}
