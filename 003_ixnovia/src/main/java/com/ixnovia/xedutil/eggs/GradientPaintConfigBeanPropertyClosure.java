/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixnovia.xedutil.eggs;

class GradientPaintConfigBeanPropertyClosure {}
