/*
 * Buffers a socket input stream: it first consumes the HTTP response headers and checks that one
 * mentions tunnel-mode, then hands out the remaining bytes. All reads share one 4096-byte buffer
 * indexed by pos (next unread byte) and bufferSize (end of valid data), refilled by readChunk. End
 * of the underlying stream sets closed, after which read calls return -1.
 */
package com.dorbevel.net.http;

import java.io.IOException;
import java.io.InputStream;

public class HttpTunnelInputStream extends InputStream {

    private InputStream in;
    private byte buffer[] = new byte[4096];
    private int pos;
    private int bufferSize;
    private boolean closed;
    private HttpTunnelConnection connection;

    public HttpTunnelInputStream(InputStream in, HttpTunnelConnection connection) throws IOException {
        this.in = in;
        this.connection = connection;
        readToHeaderEnd();
    }

    protected void readToHeaderEnd() throws IOException {

        /*
         * One part of the hack to detect if a valid page was
         * obtained is to see if a tunnel-mode http header were returned
         */

        int state = 0;
        boolean sawTunnelMode = false;

        while (true) {
            while (pos >= bufferSize) {
                readChunk();
                if (closed) {
                    throw new IOException("Did not receive valid HTTP headers");
                }
            }
            // state counts consecutive line-break bytes: even states expect CR (13) and odd states
            // expect LF (10). After a text line, CR LF CR LF moves state 1, 2, 3, 4, and 4 marks
            // the blank line that ends the headers; any other byte resets it.
            if ((((state & 1) == 0) && (buffer[pos] == 13)) || (((state & 1) != 0) && (buffer[pos] == 10))) {
                ++state;
                ++pos;
                if (state == 4) {
                    break;
                }
                continue;
            }
            state = 0;
            int start = pos;
            /* Advance till the next \r \n or 0x0 */
            while (true) {
                while (pos >= bufferSize) {
                    readChunk();
                    if (closed) {
                        throw new IOException("Did not receive valid HTTP headers");
                    }
                }
                if ((buffer[pos] == 13) || (buffer[pos] == 10) || (buffer[pos] == 0x0)) {
                    break;
                }
                ++pos;
            }
            if (start < pos) {
                // Every line, the status line included, is lowercased before the substring test,
                // so Tunnel-Mode in any case matches.
                String header = new String(buffer, start, pos - start).toLowerCase();
                if (header.indexOf("tunnel-mode") >= 0) {
                    sawTunnelMode = true;
                }
            }
        }
        if (!sawTunnelMode) {
            throw new IOException("The specified URL, " + connection.getURL() + " does not seem to be a Tunnelling URL, " +
                    "make sure you have installed the proper http-tunnelling servlet on the server");
        }
    }

    public int read() throws IOException {
        if (closed) {
            return -1;
        }
        while (pos >= bufferSize) {
            readChunk();
            if (closed) {
                return -1;
            }
        }
        return ((char) buffer[pos++]) & 0xFF;
    }

    public int read(byte o[], int offset, int len) throws IOException {

        if (closed) {
            return -1;
        }

        while (pos >= bufferSize) {
            readChunk();
            if (closed) {
                return -1;
            }
        }

        // At most the bytes already buffered are returned, so a call may give back fewer than len
        // bytes; it blocks only while the buffer is empty.
        if (len > (bufferSize - pos)) {
            int r = bufferSize - pos;
            System.arraycopy(buffer, pos, o, offset, r);
            pos += r;
            return r;
        } else {
            System.arraycopy(buffer, pos, o, offset, len);
            pos += len;
            return len;
        }
    }

    protected void readChunk() throws IOException {

        if (pos > bufferSize) {
            throw new IOException("Pos was more than bufferSize");
        }
        // readChunk is reached only when the buffer is drained (pos equals bufferSize), so the
        // copy moves nothing and just rewinds. For example, pos = bufferSize = 3000 becomes 0 and
        // 0, and the next read may fill all 4096 bytes. At 2048 or below, the read appends at pos,
        // leaving at least 2048 free bytes.
        if (pos > 2048) {
            System.arraycopy(buffer, pos, buffer, 0, bufferSize - pos);
            bufferSize -= pos;
            pos = 0;
        }
        int l = in.read(buffer, pos, buffer.length - pos);
        if (l < 0) {
            closed = true;
            return;
        }
        bufferSize += l;
    }

}
