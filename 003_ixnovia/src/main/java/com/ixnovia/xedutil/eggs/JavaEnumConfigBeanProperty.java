/*
 * Builds an enum config property from a Java enum class, with one Option per constant made from
 * its name and the STRING value type. The property is created first with no options, so that each
 * option's I18NEnumOptionRepresentation can refer to it, and setOptions fills the options in
 * afterwards.
 */
package com.ixnovia.xedutil.eggs;

import java.util.Locale;

/**
 * Creates enumeration config bean property model for given enumeration class.
 */
public class JavaEnumConfigBeanProperty<T extends Enum<T>>
    extends EnumConfigBeanProperty {
  private static final long serialVersionUID = -3515397887068473495L;

  private JavaEnumConfigBeanProperty(String name, Option[] options, int initIndex) {
    super(name, options, initIndex, ScalarConfigBeanProperty.STRING, false);
  }

  @Override
  protected String getLocalizedFeatureInternal(Object value, Locale locale, String feature) {
    String featureValue = super.getLocalizedFeatureInternal(value, locale, feature);
    // With no bundle text, an option name falls back to the value's toString, or the text null.
    // Other features, such as description, stay null.
    if (featureValue == null && feature == null) {
      return value == null ? "null" : value.toString();
    } else {
      return featureValue;
    }
  }

  public static <T extends Enum<T>> JavaEnumConfigBeanProperty<T>
  createJavaEnum(Class<T> enumType, String name) {
    T enumConstants[] = enumType.getEnumConstants();
    Option options[] = new Option[enumConstants.length];
    JavaEnumConfigBeanProperty<T> prop = new JavaEnumConfigBeanProperty<T>(name, null, -1);
    for (int i = 0; i < options.length; i++) {
      T constant = enumConstants[i];
      I18NEnumOptionRepresentation repr = new I18NEnumOptionRepresentation(prop);
      options[i] = new Option(repr, constant.name(), null);
    }
    prop.setOptions(options);
    return prop;
  }
}
