/*
 * Callback interface for ConfigBean changes: whole-bean changes, the steps before and after one
 * property's value change, and updates to a property's frozen status.
 */
package com.ixnovia.xedutil.eggs;

public interface PropertyChangeListener {

    void beanChanged(ConfigBean configBean);

    void beforePropertyChanged(ConfigBean configBean, ConfigBeanProperty property, Object oldValue, Object newValue);

    void afterPropertyChanged(ConfigBean configBean, ConfigBeanProperty property, Object oldValue, Object newValue);

    void propertyFrozenStatusSet(ConfigBean configBean, ConfigBeanProperty property, boolean frozen);

}
