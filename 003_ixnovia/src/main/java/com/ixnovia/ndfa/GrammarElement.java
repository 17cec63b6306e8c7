package com.ixnovia.ndfa;

/**
 * Node of a regular grammar tree: a terminal token or a choice or sequence of elements.
 */
public interface GrammarElement {

    /**
     * @return occurrence of this element; null counts as {@link Cardinality#ONE}
     */
    Cardinality getCardinality();
}
