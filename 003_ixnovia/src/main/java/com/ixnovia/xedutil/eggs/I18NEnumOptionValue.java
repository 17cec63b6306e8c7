/*
 * Wraps a raw enum option value with its type and property, so that printing it yields localized
 * text under the feature value, or the raw text when none is found. The nested Type wraps values
 * produced by another TypeEnum and unwraps them again when writing strings.
 */
package com.ixnovia.xedutil.eggs;

import java.io.Serializable;

public class I18NEnumOptionValue implements Serializable {
  private static final long serialVersionUID = 2L;
  public final Type type;
  private final Object value;
  private final EnumConfigBeanProperty prop;

  public I18NEnumOptionValue(Object value, Type type, EnumConfigBeanProperty prop) {
    if (type == null) {
      System.out.println("");
    }
    this.value = value;
    this.type = type;
    this.prop = prop;
  }

  @Override
  public String toString() {
    // The key is built from this string and not from the raw object, so a null raw value is looked
    // up as the text null.
    String optVal = "" + value;
    String val = prop.getLocalizedFeature(optVal, "value");
    if (val == null) val = optVal;
    return val;
  }

  public Object getRaw() {
    return value;
  }

  /**
   * The property must be set, through the constructor or setProperty, before values are created.
   * Values made earlier carry a null property, and their toString throws NullPointerException.
   */
  public static class Type extends ScalarConfigBeanProperty.TypeEnum {
    private static final long serialVersionUID = 1L;
    private EnumConfigBeanProperty property;
    private final ScalarConfigBeanProperty.TypeEnum wrappedType;

    public Type(ScalarConfigBeanProperty.TypeEnum wrappedType) {
      super(I18NEnumOptionValue.class.getName(), I18NEnumOptionValue.class, false);
      this.wrappedType = wrappedType;
    }

    public void setProperty(EnumConfigBeanProperty property) {
      this.property = property;
    }

    public Type(EnumConfigBeanProperty property, ScalarConfigBeanProperty.TypeEnum wrappedType) {
      super(I18NEnumOptionValue.class.getName(), I18NEnumOptionValue.class, false);
      this.property = property;
      this.wrappedType = wrappedType;
    }

    @Override
    protected boolean _canConvert(Object value) {
      return wrappedType.canConvert(value);
    }

    @Override
    protected Object _convert(Object value) {
      return new I18NEnumOptionValue(value, this, property);
    }

    @Override
    public String toString(Object value) throws CannotConvertToStringException {
      if (value == null) return null;
      if (value instanceof I18NEnumOptionValue) {
        I18NEnumOptionValue i18nVal = (I18NEnumOptionValue) value;
        if (i18nVal.type == null) {
          System.out.println("");
        }
        // Takes the wrapped type from the value's own Type and not from this one, so a value is
        // written by the converter that produced it.
        ScalarConfigBeanProperty.TypeEnum wrappedType = i18nVal.type.wrappedType;
        Object wrappedValue = ((I18NEnumOptionValue) value).value;
        return wrappedType.toString(wrappedValue);
      } else {
        return value.toString();
      }
    }

    @Override
    public Object fromString(String svalue) throws CannotConvertFromStringException {
      return new I18NEnumOptionValue(wrappedType.fromString(svalue), this, property);
    }
  }
}
