package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input of one HTTP tunnel request. The peer's object stream was opened in an earlier request, so
 * no stream header is read here; a request that still carries the serialization type and the
 * header (the first after login) has them skipped.
 */
public class SpecialRMIInputStream extends RMIInputStream {
    public SpecialRMIInputStream(InputStream in, RMIConnection connection) throws IOException {
        super(skipHeader(in), connection);
    }

    private static InputStream skipHeader(InputStream in) throws IOException {
        java.io.BufferedInputStream buffered = new java.io.BufferedInputStream(in);
        buffered.mark(5);
        byte[] head = new byte[5];
        int n = 0;
        while (n < 5) {
            int r = buffered.read(head, n, 5 - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        if (n < 5 || head[0] != 1 || (head[1] & 0xFF) != 0xAC || (head[2] & 0xFF) != 0xED) {
            buffered.reset();
        }
        return buffered;
    }

    protected void readStreamHeader() {
    }
}
