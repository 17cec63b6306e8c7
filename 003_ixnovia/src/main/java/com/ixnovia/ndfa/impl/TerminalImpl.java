/*
 * Leaf grammar element pairing one token with the cardinality that says how often it may occur;
 * both are set once in the constructor.
 */
package com.ixnovia.ndfa.impl;

import com.ixnovia.ndfa.Cardinality;
import com.ixnovia.ndfa.GrammarElement;
import com.ixnovia.ndfa.Token;

/**
 * A single token, occurring as its cardinality allows.
 */
public class TerminalImpl implements GrammarElement {

    private final Cardinality cardinality;
    private final Token token;

    public TerminalImpl(Cardinality cardinality, Token token) {
        this.cardinality = cardinality;
        this.token = token;
    }

    public Cardinality getCardinality() {
        return cardinality;
    }

    public Token getToken() {
        return token;
    }
}
