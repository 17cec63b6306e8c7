package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Input of one HTTP tunnel request. The peer's object stream was opened in an earlier request, so
 * no stream header is read here; a request that still carries the serialization type and the
 * header (the first after login) has them skipped.
 */
public class SpecialRMIInputStream extends RMIInputStream {
    private static final byte[] HEADER = {1, (byte) 0xAC, (byte) 0xED, 0, 5};

    public SpecialRMIInputStream(InputStream in, RMIConnection connection) throws IOException {
        super(skipHeader(in), connection);
    }

    /** Reads no further than needed to tell, since reading past a request's end ends it. */
    private static InputStream skipHeader(InputStream in) throws IOException {
        PushbackInputStream pushback = new PushbackInputStream(in, HEADER.length);
        int n = 0;
        while (n < HEADER.length) {
            int b = pushback.read();
            if (b < 0) {
                break;
            }
            if ((byte) b != HEADER[n++]) {
                pushback.unread(b);
                pushback.unread(HEADER, 0, n - 1);
                return pushback;
            }
        }
        if (n < HEADER.length) {
            pushback.unread(HEADER, 0, n);
        }
        return pushback;
    }

    protected void readStreamHeader() {
    }
}
