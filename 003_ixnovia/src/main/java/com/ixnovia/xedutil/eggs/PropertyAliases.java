/*
 * Attaches a set of alternative names to a ConfigBeanProperty as an extension stored under this
 * class's name, created on demand by get. getPropertyForAlias scans a descriptor's properties in
 * order and returns the first whose alias set holds the name, or null if none does.
 */
package com.ixnovia.xedutil.eggs;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A extension object for the ConfigBeanProperty that specifies a set of allowed property aliases.
 */
public class PropertyAliases implements Serializable {

    private static final long serialVersionUID = -828135421247954867L;

    private final ConfigBeanProperty prop;
    private Set<String> aliases = new HashSet<String>();

    public PropertyAliases(ConfigBeanProperty prop) {
        this.prop = prop;
    }

    /**
     * Copies the given set, so later changes to the caller's set do not reach it. getAliases
     * returns the live set, so edits through it do.
     */
    public void setAliases(Set<String> aliases) {
        this.aliases = new HashSet<String>(aliases);
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public static PropertyAliases get(ConfigBeanProperty prop, boolean create) {
        PropertyAliases pa = (PropertyAliases) prop.getExtension(PropertyAliases.class.getName(), null);
        if (pa == null && create) {
            pa = new PropertyAliases(prop);
            prop.extend(PropertyAliases.class.getName(), null, pa);
        }

        return pa;
    }

    public static ConfigBeanProperty getPropertyForAlias(String alias, ConfigBeanDescriptor descr) {
        ConfigBeanProperty[] prop = descr.getPropertyInfos();
        for (ConfigBeanProperty property : prop) {
            // create is false so that scanning never attaches empty extensions to properties.
            PropertyAliases pals = PropertyAliases.get(property, false);
            if (pals != null && pals.getAliases().contains(alias))
                return property;
        }

        return null;
    }
}
