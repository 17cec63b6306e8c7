/*
 * Creates plain ConfigBean instances from a descriptor, with or without an explicit id.
 */
package com.ixnovia.xedutil.eggs;

public class ConfigBeanFactory {
    public ConfigBean createBean(ConfigBeanDescriptor descriptor) {
        return new ConfigBean(descriptor);
    }

    public ConfigBean createBean(ConfigBeanDescriptor descriptor, String id) {
        return new ConfigBean(descriptor, id);
    }
}
