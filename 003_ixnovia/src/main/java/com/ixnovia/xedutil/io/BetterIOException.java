/*
 * An IOException that carries a cause, set through initCause, with or without a message.
 */
package com.ixnovia.xedutil.io;

import java.io.IOException;

public class BetterIOException extends IOException {
    private static final long serialVersionUID = -3552153325010134705L;

    public BetterIOException(Throwable cause) {
        initCause(cause);
    }
    
    public BetterIOException(Throwable cause, String s) {
        super(s);
        initCause(cause);
    }

}
