package com.dorbevel.server.jms;

import java.util.Comparator;

/**
 * Orders objects by their string form.
 */
final class ToStringCmp implements Comparator {
    /**
     * A null compares as the string "null". Different objects with equal string forms compare as
     * 0.
     */
    public int compare(Object a, Object b) {
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
