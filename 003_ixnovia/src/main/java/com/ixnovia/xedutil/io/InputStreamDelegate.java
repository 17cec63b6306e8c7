/*
 * Wraps an InputStream and forwards each read, skip, available, close, mark, reset and
 * markSupported call to it unchanged, so a subclass can override single calls and keep forwarding
 * for the rest.
 */
package com.ixnovia.xedutil.io;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamDelegate extends InputStream {

    private final InputStream del;

    public InputStreamDelegate(InputStream del) {
        this.del = del;
    }

    @Override
    public int read() throws IOException {
        return del.read();
    }

    /**
     * Goes straight to del.read(b), not through read(b, 0, len), so a subclass that overrides only
     * the three-argument read does not see these calls.
     */
    @Override
    public int read(byte[] b) throws IOException {
        return del.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return del.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return del.skip(n);
    }

    @Override
    public int available() throws IOException {
        return del.available();
    }

    @Override
    public void close() throws IOException {
        del.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        del.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        del.reset();
    }

    @Override
    public boolean markSupported() {
        return del.markSupported();
    }

    /**
     * hashCode, equals and toString keep Object's identity-based behaviour for the wrapper itself,
     * unlike OutputStreamDelegate, which forwards them.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
