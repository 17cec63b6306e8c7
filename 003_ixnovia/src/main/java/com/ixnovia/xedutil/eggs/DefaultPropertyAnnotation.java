package com.ixnovia.xedutil.eggs;

import java.lang.reflect.Method;

/**
 * A class that collects the default annotation assigned to properties.
 */
public final class DefaultPropertyAnnotation {


    /**
     * The annotation on this method is the source of the defaults: get() reads it back by
     * reflection, so changing its values changes every caller's defaults.
     */
    @Property(expert = ExpertLevel.medium)
    private static Method getHolder() {
        class helper { };
        // A local class reports the method that encloses it, which yields this method's Method
        // object without looking it up by name.
        return helper.class.getEnclosingMethod();
    }


    /**
     * Returns a Property carrying the default values, with expert level medium.
     */
    public static Property get() {
        return getHolder().getAnnotation(Property.class);
    }

}
