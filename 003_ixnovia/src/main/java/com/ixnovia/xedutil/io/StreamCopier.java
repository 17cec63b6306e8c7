/*
 * Copies all bytes from an InputStream to an OutputStream, or all chars from a Reader to a Writer,
 * through a buffer of bufSize (65536 by default) allocated on each call, until read returns -1.
 */
package com.ixnovia.xedutil.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class StreamCopier {

    private int bufSize;

    public StreamCopier(int bufSize) {
        this.bufSize = bufSize;
    }

    public StreamCopier() {
        bufSize = 65536;
    }

    public void copy(InputStream is, OutputStream os, boolean close) throws IOException {
        byte[] buf = new byte[bufSize];
        int readCount;

        while ((readCount = is.read(buf)) >= 0) {
            os.write(buf, 0, readCount);
        }

        // Closing happens only with close set and only after the copy finishes: an exception while
        // copying leaves both open, and with close false the output is neither flushed nor closed.
        if (close) {
            is.close();
            os.close();
        }
    }

    public void copy(Reader rd, Writer wr, boolean close) throws IOException {
        char[] buf = new char[bufSize];
        int readCount;

        while ((readCount = rd.read(buf)) >= 0) {
            wr.write(buf, 0, readCount);
        }

        if (close) {
            rd.close();
            wr.close();
        }
    }

}
