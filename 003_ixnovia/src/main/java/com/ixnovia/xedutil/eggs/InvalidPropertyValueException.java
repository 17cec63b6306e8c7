/*
 * Reports a value rejected for a config property, carrying the property, the bad value and, once
 * setBean is called, the bean. getMessage joins all three with the base message.
 */
package com.ixnovia.xedutil.eggs;

public class InvalidPropertyValueException extends Exception {
  private static final long serialVersionUID = 1L;

  private final ConfigBeanProperty property;
  /**
   * Transient, so after serialization the bad value reads as null.
   */
  private final transient Object badValue;
  private ConfigBean bean;

  public InvalidPropertyValueException(ConfigBeanProperty property, Object badValue) {
    this.badValue = badValue;
    this.property = property;
  }

  public InvalidPropertyValueException(String message, ConfigBeanProperty property, Object badValue) {
    super(message);
    this.badValue = badValue;
    this.property = property;
  }

  public InvalidPropertyValueException(Throwable cause, ConfigBeanProperty property, Object badValue) {
    super(cause);
    this.badValue = badValue;
    this.property = property;
  }

  public InvalidPropertyValueException(Throwable cause, String message, ConfigBeanProperty property,
      Object badValue) {
    super(message, cause);
    this.badValue = badValue;
    this.property = property;
  }

  /**
   * Same as the constructor above, with the message and cause given in the other order.
   */
  public InvalidPropertyValueException(String message, Throwable cause, ConfigBeanProperty property,
      Object badValue) {
    super(message, cause);
    this.badValue = badValue;
    this.property = property;
  }

  public ConfigBeanProperty getProperty() {
    return property;
  }

  public Object getBadValue() {
    return badValue;
  }

  @Override
  public String getMessage() {
    // Example: built from a cause alone with no bean set, this gives Property:<property> of bean:
    // null. Message:<cause text>, since Exception takes the cause's toString as its message.
    return "Property:" + property.toString() + " of bean: " + bean + ". Message:" + super.getMessage();
  }

  public ConfigBean getBean() {
    return bean;
  }

  public void setBean(ConfigBean bean) {
    this.bean = bean;
  }
}
