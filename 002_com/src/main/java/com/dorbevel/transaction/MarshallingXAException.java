package com.dorbevel.transaction;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.transaction.xa.XAException;

/**
 * XAException that carries a separate root cause. The root cause is printed after this exception's
 * own stack trace and is the only thing toString reports.
 */
public class MarshallingXAException extends XAException {

    private Throwable rootCause;

    public MarshallingXAException(String message, Throwable rootCause) {
        super(message);
        this.rootCause = rootCause;
    }

    /**
     * status becomes the XAException error code, and no message is set.
     */
    public MarshallingXAException(int status, Throwable rootCause) {
        super(status);
        this.rootCause = rootCause;
    }

    public Throwable getRootCause() {
        return rootCause;
    }

    /**
     * Print the stack trace including the nested exception if any.
     *
     * @param out PrintWriter to use for output.
     */
    public void printStackTrace(PrintWriter out) {
        super.printStackTrace(out);
        // rootCause may be null from either constructor. In that case only this exception's own
        // trace is printed.
        if (this.rootCause != null) {
            out.println("Nested exception is:");
            this.rootCause.printStackTrace(out);
        }
    }

    /**
     * Print the stack trace including the nested exception if any.
     *
     * @param out PrintStream to use for output.
     */
    public void printStackTrace(PrintStream out) {
        super.printStackTrace(out);
        if (this.rootCause != null) {
            out.println("Nested exception is:");
            this.rootCause.printStackTrace(out);
        }
    }

    /**
     * This exception's own message is ignored. With a null root cause, or one that has no message,
     * the result is "MarshallingXAException : null".
     */
    public String toString() {
        String rootMsg = null;
        if (rootCause != null)
            rootMsg = rootCause.getMessage();
        return "MarshallingXAException : " + rootMsg;
    }
}
