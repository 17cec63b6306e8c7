package com.ixnovia.ndfa;

import com.ixnovia.ndfa.impl.TokenImpl;

/**
 * Wildcard token: as a transition it accepts any input token, as an input token it takes any
 * transition.
 */
public final class AnyToken extends TokenImpl {

    /**
     * This is the only instance, and NDFATable compares against it with equals.
     */
    public static final AnyToken INSTANCE = new AnyToken();

    private AnyToken() {
        super("#ANY");
    }
}
