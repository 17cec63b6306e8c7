/*
 * Wraps an OutputStream and forwards every write, flush and close to it unchanged; hashCode,
 * equals and toString also go to the delegate, so the wrapper hashes and prints as the wrapped
 * stream does.
 */
package com.ixnovia.xedutil.io;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamDelegate extends OutputStream {
    private final OutputStream del;

    public OutputStreamDelegate(OutputStream del) {
        this.del = del;
    }

    @Override
    public void write(int b) throws IOException {
        del.write(b);
    }

    /**
     * Goes straight to del.write(b), so a subclass that overrides only the three-argument write
     * does not see these calls.
     */
    @Override
    public void write(byte[] b) throws IOException {
        del.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        del.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        del.flush();
    }

    @Override
    public void close() throws IOException {
        del.close();
    }

    @Override
    public int hashCode() {
        return del.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return del.equals(obj);
    }

    @Override
    public String toString() {
        return del.toString();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
