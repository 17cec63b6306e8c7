package com.ixnovia.ndfa;

/**
 * A symbol of the input read by an {@link NDFATable}; tokens are equal when their names are.
 */
public interface Token {

    /**
     * Implementations base equals and hashCode on this name.
     */
    String getName();
}
