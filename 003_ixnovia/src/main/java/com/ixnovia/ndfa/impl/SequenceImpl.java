package com.ixnovia.ndfa.impl;

import com.ixnovia.ndfa.Cardinality;

/**
 * All items in the order added, per occurrence.
 */
public class SequenceImpl extends GroupImpl {

    /**
     * The cardinality tells how often the whole run of items may repeat.
     */
    public SequenceImpl(Cardinality cardinality) {
        super(cardinality);
    }
}
