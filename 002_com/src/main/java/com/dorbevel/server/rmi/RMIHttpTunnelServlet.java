package com.dorbevel.server.rmi;

import com.dorbevel.io.IOUtils;
import com.dorbevel.io.SimpleBase64InputStream;
import com.dorbevel.io.SimpleBase64OutputStream;
import com.dorbevel.net.NetworkConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Server side of RMI over HTTP (deployed as the servlets "rmi" and "rmip"). A direct tunnel
 * (HttpTunnelConnection) posts one endless request and the connection runs over its body and the
 * response. A proxy tunnel (HttpTunnelProxyConnection) posts each flush as a base64 request: the
 * first one logs in, each later one is served by a new connection whose state is kept in the HTTP
 * session, and the answers go back base64 encoded.
 */
public class RMIHttpTunnelServlet extends HttpServlet {
    /** The Content-Length a direct tunnel announces for its endless request. */
    private static final int DIRECT_LENGTH = 999999;

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        RMIServer server = RMIServer.getInstance();
        try {
            // Only a request announcing exactly DIRECT_LENGTH opens a direct tunnel; any other
            // length is taken as one proxy request.
            if (request.getContentLength() == DIRECT_LENGTH) {
                response.setHeader("Tunnel-Mode", "direct");
                response.setContentType("application/octet-stream");
                // Commits the headers before any RMI data, so the client sees the tunnel mode
                // first.
                response.flushBuffer();
                // No session is passed, so a direct tunnel keeps no state between requests.
                new RMIConnection(server, new Tunnel(request, request.getInputStream(), response.getOutputStream()), false, false, false, null, false);
                return;
            }
            // The whole body is read and decoded before any connection sees it. An empty body
            // skips the loop and gives an empty plain input.
            byte[] body = IOUtils.getContent(request.getInputStream());
            ByteArrayInputStream raw = new ByteArrayInputStream(body);
            InputStream decoder = new SimpleBase64InputStream(raw);
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            byte[] buf = new byte[body.length];
            while (raw.available() > 0) {
                int n = decoder.read(buf, 0, buf.length);
                if (n < 0)
                    break;
                plain.write(buf, 0, n);
            }
            // The session is created on the first request; later requests of the same client find
            // the login and connection state in it.
            HttpSession session = request.getSession(true);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // Requests that get this same session object run one at a time, so two connections
            // never work on its state together.
            synchronized (session) {
                // False only until USERNAME is stored, so only the first request of a session logs
                // in.
                boolean loggedIn = session.getAttribute(RMIConnection.USERNAME) != null;
                // The answer is buffered in full, because it is base64 encoded only after the
                // constructor returns.
                new RMIConnection(server, new Tunnel(request, new ByteArrayInputStream(plain.toByteArray()), answer), false, false, false, session, loggedIn);
            }
            // Headers and content type must be set before the first write to the response.
            response.setHeader("Oracle-Tunnel-Mode", "proxy");
            response.setContentType("text/plain");
            OutputStream out = new SimpleBase64OutputStream(response.getOutputStream());
            out.write(answer.toByteArray());
            out.flush();
        } catch (NamingException e) {
            // Passed to the container as a ServletException, keeping the NamingException as its
            // cause.
            throw new ServletException("RMI tunnel: " + e.getMessage(), e);
        }
    }

    /**
     * A request's body and its response as a connection. Once the body is read to its end the
     * connection is over for this request, and what is written after that (the disconnect notice)
     * is not sent.
     */
    private static final class Tunnel implements NetworkConnection {
        private final HttpServletRequest request;
        private final InputStream in;
        private final OutputStream out;
        /**
         * Becomes true once the body has reached its end or close was called, and never returns to
         * false.
         */
        private boolean ended;

        Tunnel(HttpServletRequest request, final InputStream body, final OutputStream answer) {
            this.request = request;
            this.in = new InputStream() {
                public int read() throws IOException {
                    int b = body.read();
                    // Sticky: one end-of-stream read marks the tunnel ended for good. A read that
                    // returns 0 does not.
                    ended |= b < 0;
                    return b;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    int n = body.read(b, off, len);
                    ended |= n < 0;
                    return n;
                }
            };
            this.out = new OutputStream() {
                public void write(int b) throws IOException {
                    // Dropped after the end, so the disconnect notice never reaches the answer.
                    if (!ended) {
                        answer.write(b);
                    }
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    if (!ended) {
                        answer.write(b, off, len);
                    }
                }

                public void flush() throws IOException {
                    if (!ended) {
                        answer.flush();
                    }
                }
            };
        }

        public InputStream getInputStream() {
            return in;
        }

        public OutputStream getOutputStream() {
            return out;
        }

        /**
         * Null when the remote address cannot be resolved.
         */
        public InetAddress getInetAddress() {
            try {
                return InetAddress.getByName(request.getRemoteAddr());
            } catch (IOException e) {
                return null;
            }
        }

        public int getPort() {
            return request.getRemotePort();
        }

        /**
         * Ignored; this tunnel has no timeout of its own.
         */
        public void setTimeout(int timeout) {
        }

        public String getTypeDescription() {
            return "HTTP tunnel (" + request.getRequestURI() + ")";
        }

        /**
         * Only stops further output; the request and response streams stay open.
         */
        public void close() {
            ended = true;
        }
    }
}
