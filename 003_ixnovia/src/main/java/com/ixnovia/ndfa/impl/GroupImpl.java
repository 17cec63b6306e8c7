/*
 * Base for grammar elements built from ordered children: the cardinality is fixed at construction,
 * and items are appended to a list in the order addItem is called.
 */
package com.ixnovia.ndfa.impl;

import com.ixnovia.ndfa.Cardinality;
import com.ixnovia.ndfa.GrammarElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Grammar element made of child elements, kept in the order added.
 */
public abstract class GroupImpl implements GrammarElement {

    private final Cardinality cardinality;
    private final List<GrammarElement> items = new ArrayList<GrammarElement>();

    protected GroupImpl(Cardinality cardinality) {
        this.cardinality = cardinality;
    }

    public Cardinality getCardinality() {
        return cardinality;
    }

    public void addItem(GrammarElement item) {
        items.add(item);
    }

    /**
     * Returns the list itself, so changes made through it or through addItem are seen by every
     * holder.
     */
    public List<GrammarElement> getItems() {
        return items;
    }
}
