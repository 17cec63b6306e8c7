/*
 * Supplies an enum option's display name and description from its property's localized features.
 * When no text is found, the name falls back to the option value's toString while the description
 * stays null. Options sort by name in case-sensitive String order.
 */
package com.ixnovia.xedutil.eggs;

public class I18NEnumOptionRepresentation implements EnumConfigBeanProperty.Option.TextualRepresentation {
  private static final long serialVersionUID = 1L;

  private final EnumConfigBeanProperty prop;

  public I18NEnumOptionRepresentation(EnumConfigBeanProperty prop) {
    this.prop = prop;
  }

  public String getName(EnumConfigBeanProperty.Option option) {
    Object val = option.getValue();
    String loc = prop.getLocalizedFeature(val, null);
    return loc != null ? loc : (val != null ? val.toString() : null);
  }

  public String getDescription(EnumConfigBeanProperty.Option option) {
    return prop.getLocalizedFeature(option.getValue(), "description");
  }

  public int compareTo(EnumConfigBeanProperty.Option one, EnumConfigBeanProperty.Option other) {
    return one.getName().compareTo(other.getName());
  }
}
