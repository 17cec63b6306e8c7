/*
 * Opens a TCP socket, or an SSL socket when secure is set, to the tunnel server and writes a
 * hand-built HTTP/1.0 POST header, leaving the socket output open for the request body. The
 * constructor connects at once, and the HttpTunnelInputStream built at the end of connect reads
 * the response headers right away. The constructor therefore blocks until the server answers, and
 * it fails with IOException if no reply header mentions tunnel-mode. The caller then writes
 * through getOutputStream, the socket's own stream, and reads the response body through
 * getInputStream.
 */
package com.dorbevel.net.http;

import com.dorbevel.net.NetworkConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLSocketFactory;

public class HttpTunnelConnection implements NetworkConnection {

    private InetAddress address;
    private int port;

    private String path;

    private Socket socket;
    private HttpTunnelInputStream in;
    private OutputStream out;

    private boolean secure;

    public HttpTunnelConnection(InetAddress address, int port, String path, boolean secure) throws IOException {
        this.address = address;
        this.port = port;
        this.path = path;
        this.secure = secure;
        connect();
    }

    public void connect() throws IOException {

        if (secure) {
            socket = getSecureSocket(address, port);
        } else {
            socket = new Socket(address, port);
        }
        out = socket.getOutputStream();
        // Only the request line, one header and the blank line are sent here; everything the
        // caller later writes to out becomes the request body.
        out.write(("POST "+path+" HTTP/1.0\r\n"
                  +"Content-Length: 999999\r\n"
                  +"\r\n")
                  .getBytes());
        out.flush();
        in = new HttpTunnelInputStream(socket.getInputStream(), this);
    }

    public Socket getSecureSocket(InetAddress host, int port) throws IOException {

        /*
         * Ensure that the SSL security provider is installed, either the one
         * named by the ssl.provider property or the JSSE provider by default
         */
        try {
            String sslprovider = System.getProperty("ssl.provider");
            if (sslprovider == null) {
                sslprovider = "com.sun.net.ssl.internal.ssl.Provider";
            }
            if (Security.getProvider(sslprovider) == null) {
                // Any failure to load or instantiate the provider class, including a missing
                // class, is reported as an IOException.
                Security.addProvider((Provider) Class.forName(sslprovider).newInstance());
            }
        } catch (Throwable t) {
            throw new IOException("Error adding security provider: " + t);
        }
        try {
            return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(host.getHostName(), port);
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public int getPort() {
        return socket.getPort();
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    public void close() throws IOException {
        socket.close();
    }

    public void setTimeout(int timeout) {
    }

    public String getURL() {
        return "http://" + address.getHostName() + ":" + port + path;
    }

    public String getTypeDescription() {
        return "HTTP tunnel (" + getURL() + ")";
    }

}
