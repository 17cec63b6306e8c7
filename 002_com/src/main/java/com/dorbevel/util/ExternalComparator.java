/*
 * Pluggable hashing and equality for arbitrary objects, with a shared default.
 */
package com.dorbevel.util;

public interface ExternalComparator {
    ExternalComparator DEFAULT_COMPARATOR = new ExternalComparatorClosure();

    int hashCode(Object object);

    boolean equals(Object first, Object second);
}
