/*
 * Declares an empty package-private class with no members.
 */
package com.ixnovia.xedutil.eggs;

class ColorConfigBeanPropertyClosure {
}
