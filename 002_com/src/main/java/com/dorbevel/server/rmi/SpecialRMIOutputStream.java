package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output of one HTTP tunnel request: the peer read the stream header in an earlier response, so
 * none is written, and the connection's state is taken from the HTTP session. The peer's reader
 * still holds the object handles of earlier responses, so the answer starts with a reset.
 */
public class SpecialRMIOutputStream extends RMIOutputStream {
    public SpecialRMIOutputStream(OutputStream out, RMIConnection connection) throws IOException {
        super(out, connection);
        connection.restoreSessionState();
        reset();
    }

    protected void writeStreamHeader() {
    }
}
