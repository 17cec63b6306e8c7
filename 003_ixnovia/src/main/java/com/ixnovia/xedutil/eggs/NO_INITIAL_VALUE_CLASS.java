/*
 * Implements InitialValueProvider with a getValue that throws UnsupportedOperationException on
 * every call, so it never supplies a value.
 */
package com.ixnovia.xedutil.eggs;

import java.lang.annotation.Annotation;

public final class NO_INITIAL_VALUE_CLASS implements InitialValueProvider {
  public Object getValue(String propertyName, Class propertyType, Property propAnnot,
                         Annotation extendingAnnotation) {
    throw new UnsupportedOperationException();
  }
}
