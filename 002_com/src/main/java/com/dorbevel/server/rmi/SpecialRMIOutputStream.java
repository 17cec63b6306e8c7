package com.dorbevel.server.rmi;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output of one HTTP tunnel request: the peer read the stream header in an earlier response, so
 * none is written, and objects exported here are kept in the HTTP session for later requests.
 */
public class SpecialRMIOutputStream extends RMIOutputStream {
    public SpecialRMIOutputStream(OutputStream out, RMIConnection connection) throws IOException {
        super(out, connection);
        connection.usedObjects = connection.getSessionObjects();
    }

    protected void writeStreamHeader() {
    }
}
