/*
 * Implements every PropertyChangeListener callback as an empty method, so a subclass can override
 * only the notifications it cares about and inherit no-ops for the rest.
 */
package com.ixnovia.xedutil.eggs;

public class PropertyChangeListenerImpl implements PropertyChangeListener {

    public void beanChanged(ConfigBean configBean) {
    }

    public void beforePropertyChanged(ConfigBean configBean, ConfigBeanProperty property, Object oldValue, Object newValue) {
    }

    public void afterPropertyChanged(ConfigBean configBean, ConfigBeanProperty property, Object oldValue, Object newValue) {
    }

    public void propertyFrozenStatusSet(ConfigBean configBean, ConfigBeanProperty property, boolean frozen) {
    }

}
