package com.ixnovia.ndfa.impl;

import com.ixnovia.ndfa.Cardinality;

/**
 * Exactly one of the items per occurrence.
 */
public class ChoiceImpl extends GroupImpl {

    /**
     * The cardinality tells how often the choice as a whole may occur.
     */
    public ChoiceImpl(Cardinality cardinality) {
        super(cardinality);
    }
}
