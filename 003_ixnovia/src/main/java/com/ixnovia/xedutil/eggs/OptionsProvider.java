package com.ixnovia.xedutil.eggs;

/**
 * Provides the list of options for the specified bean and its properties when needed.
 */
public interface OptionsProvider {

    /**
     * Returns the options for an enumerated property.
     *
     * @param beanClass the class of the ConfigBean
     * @param prop the property info which is being processed
     * @param annotation extension annotation
     * @param types the type enumerators
     * @return the set of acceptable options
     */
    EnumConfigBeanProperty.Option[] getOptions(String beanClass, Property prop, EnumConfigBeanProperty.Extension annotation, ScalarConfigBeanProperty.TypeEnum[] types);

}
