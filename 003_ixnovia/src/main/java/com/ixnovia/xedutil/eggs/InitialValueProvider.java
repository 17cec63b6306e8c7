package com.ixnovia.xedutil.eggs;

import java.lang.annotation.Annotation;

/**
 * This is interface to implement for initial value providers.
 */
public interface InitialValueProvider {
  /**
   * Returns initial value of the property.
   * @param propertyName name of the property.
   * @param propertyType type of property value.
   * @param propAnnot property annotation.
   * @param extendingAnnotation extending property annotation.
   * @return initial value of the property.
   */
  Object getValue(String propertyName, Class propertyType, Property propAnnot,
      Annotation extendingAnnotation);
}
