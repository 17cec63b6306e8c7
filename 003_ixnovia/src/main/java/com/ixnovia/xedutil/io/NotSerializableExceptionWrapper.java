/*
 * Rebuilds a throwable's cause chain so that links which cannot be serialized are replaced by
 * wrappers keeping their message and stack trace. checkSerializability recurses to the deepest
 * cause first, then test-serializes each throwable into a discarded byte buffer; a throwable that
 * passes, with no wrapped cause below it, is returned as is. Once any link is wrapped, every link
 * above it is wrapped too, so that the rebuilt chain reaches it; the NotSerializableException is
 * recorded only on the link that failed itself.
 */
package com.ixnovia.xedutil.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;

public class NotSerializableExceptionWrapper extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final NotSerializableException serializationProblem;

    public NotSerializableExceptionWrapper(Throwable nsThrowable, Throwable cause,
            NotSerializableException serializationProblem) {
        // Copies the original's message and stack trace; the original's class is not kept.
        super(nsThrowable.getMessage(), cause);
        setStackTrace(nsThrowable.getStackTrace());
        this.serializationProblem = serializationProblem;
    }

    public NotSerializableException getSerializationProblem() {
        return serializationProblem;
    }

    public static Throwable checkSerializability(Throwable t) {
        Throwable processedCause;
        if (t.getCause() != null) {
            processedCause = checkSerializability(t.getCause());
        } else {
            processedCause = null;
        }

        // A wrapped cause forces wrapping here because t's own cause still points at the original
        // link; the problem stays null since t itself is not tested.
        if (processedCause instanceof NotSerializableExceptionWrapper) {
            return new NotSerializableExceptionWrapper(t, processedCause, null);
        }

        NotSerializableException nse = checkSerializabilityInternal(t);
        if (nse != null) {
            return new NotSerializableExceptionWrapper(t, processedCause, nse);
        } else {
            return t;
        }
    }

    private static NotSerializableException checkSerializabilityInternal(Throwable t) {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new ByteArrayOutputStream());
            oos.writeObject(t);
            return null;
        } catch (NotSerializableException e) {
            return e;
        } catch (IOException e) {
            // Any IOException other than NotSerializableException is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    // tmp code for testing
    private static class NSException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * nsField holds a plain Object, which is not Serializable, so writing an NSException fails
         * with NotSerializableException.
         */
        @SuppressWarnings("unused")
        private Object nsField = new Object();

        public NSException(String message, Throwable cause) {
            super(message, cause);
        }

        
    }
    
    private static void outerLevel() {
        try {
            middleLevel();
        } catch (Exception e) {
            throw new RuntimeException("a", e);
        }
    }

    private static void middleLevel() {
        try {
            innerLevel();
        } catch (Exception e) {
            throw new NSException("b", e);
        }
    }

    private static void innerLevel() {
        throw new RuntimeException("c");
    }

    /**
     * Chain a, b, c: c serializes and comes back as is; b fails on nsField and becomes a wrapper
     * with the problem and cause c; a is wrapped with a null problem because its cause was
     * wrapped.
     */
    public static void main(String[] args) throws Throwable {
        try {
            outerLevel();
        }catch(Exception e) {
            throw checkSerializability(e);
        }
        
    }
}
