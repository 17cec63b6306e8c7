/*
 * Marks a class at runtime with descriptive extension metadata such as name, module, version,
 * vendor and categories. Banal reads bundleName from it to choose the bundle for object-reference
 * properties.
 */
package com.ixnovia.ext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Extension {
    
    String name() default "";
    String module() default "";
    String icon() default "";
    String version() default "1.0";
    String changeNotes() default "";
    String extensionHomePage() default "";
    String vendorName() default "";
    String vendorEmail() default "";
    String vendorHomePage() default "";
    String bundleName() default "";
    /**
     * The default is an array holding one empty string, not an empty array.
     */
    String categories()[] default {""};
    boolean implicit() default false;
}
