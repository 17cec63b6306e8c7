/*
 * Keeps a set of property names attached to a ConfigBean as an extension stored under this class's
 * name. The static get method looks the extension up and, only when create is true, builds and
 * registers one on first use. addAll fills the set from the bean descriptor's property list.
 * isAllNonMandatory then checks that every descriptor name is in the set, so extra names that the
 * descriptor lacks make no difference.
 */
package com.ixnovia.xedutil.eggs;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NonMandatoryPropertiesMeta implements Serializable {

    private static final long serialVersionUID = -6954564351648979182L;

    private final ConfigBean bean;
    /**
     * Duplicate names collapse. getSet returns a read-only view that still shows later adds and
     * removes.
     */
    private Set<String> nonMand = new HashSet<String>();

    public NonMandatoryPropertiesMeta(ConfigBean bean) {
        this.bean = bean;
    }

    public void add(String mandatoryPropertyName) {
        nonMand.add(mandatoryPropertyName);
    }

    public void remove(String mandatoryPropertyName) {
        nonMand.remove(mandatoryPropertyName);
    }

    public void removeAll() {
        nonMand.clear();
    }

    public void addAll() {
        ConfigBeanProperty[] props = bean.getDescriptor().getPropertyInfos();
        for (ConfigBeanProperty prop : props) {
            nonMand.add(prop.getName());
        }
    }

    public boolean isAllNonMandatory() {
        // An empty descriptor property list makes this return true.
        ConfigBeanProperty[] props = bean.getDescriptor().getPropertyInfos();
        for (ConfigBeanProperty prop : props) {
            if (!nonMand.contains(prop.getName())) {
                return false;
            }
        }

        return true;
    }

    public ConfigBean getBean() {
        return bean;
    }

    public Set<String> getSet() {
        return Collections.unmodifiableSet(nonMand);
    }

    public static NonMandatoryPropertiesMeta get(ConfigBean bean, boolean create) {
        NonMandatoryPropertiesMeta ext = (NonMandatoryPropertiesMeta) bean.getExtension(NonMandatoryPropertiesMeta.class.getName(), null);
        if (ext == null && create) {
            ext = new NonMandatoryPropertiesMeta(bean);
            bean.extend(NonMandatoryPropertiesMeta.class.getName(), null, ext);
        }
        return ext;
    }

}
