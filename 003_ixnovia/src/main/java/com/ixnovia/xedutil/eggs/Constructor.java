package com.ixnovia.xedutil.eggs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation marking a constructor to be used as a source of property values
 * of an object which's class is described by descriptor annotated by this annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.CONSTRUCTOR })
public @interface Constructor {}
