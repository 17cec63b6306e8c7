package com.ixnovia.ndfa;

/**
 * How many times a grammar element may occur in a row.
 */
public enum Cardinality {

    /**
     * NDFATableBuilder treats a null cardinality like ONE, adding neither a bypass nor a loop.
     */
    ONE, ZERO_OR_ONE, ZERO_OR_MORE, ONE_OR_MORE
}
