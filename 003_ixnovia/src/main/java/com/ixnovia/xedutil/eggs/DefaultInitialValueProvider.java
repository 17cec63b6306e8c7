package com.ixnovia.xedutil.eggs;

import java.lang.annotation.Annotation;

/**
 * A default provider without any knowledge, always returning null.
 */

public class DefaultInitialValueProvider implements InitialValueProvider {

  /**
   * Null means no initial value is known for any property.
   */
  public Object getValue(String propertyName, Class propertyType, Property propAnnot, Annotation extendingAnnotation) {
    return null;
  }
}
