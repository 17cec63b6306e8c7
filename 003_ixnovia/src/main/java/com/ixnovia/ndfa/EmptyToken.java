package com.ixnovia.ndfa;

import com.ixnovia.ndfa.impl.TokenImpl;

/**
 * Token standing for "nothing more": suggested where the input read so far is complete.
 */
public final class EmptyToken extends TokenImpl {

    /**
     * getTokens adds this token when the current states include the end state.
     */
    public static final EmptyToken INSTANCE = new EmptyToken();

    private EmptyToken() {
        super("#EMPTY");
    }
}
