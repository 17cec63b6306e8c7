/*
 * A STRING-typed scalar property whose validate returns any value unchanged, skipping the type
 * conversion and parent checks done in ScalarConfigBeanProperty.validate.
 */
package com.ixnovia.xedutil.eggs;

public class URLConfigBeanProperty extends ScalarConfigBeanProperty {
    private static final long serialVersionUID = 1L;

    public URLConfigBeanProperty(String name) {
        this(name, null);
    }

    public URLConfigBeanProperty(String name, Object initial) {
        this(name, initial, null);
    }

    public URLConfigBeanProperty(String name, Object initial, String bundleBase) {
        super(name, initial, STRING, bundleBase);
    }

    public Object validate(Object value) {
        return value;
    }
}
