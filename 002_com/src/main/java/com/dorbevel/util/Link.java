/*
 * Chain node holding a successor link and an int hash value.
 */
package com.dorbevel.util;

public class Link {
    Link next;
    int hashCode;

    public Link() {
    }
}
