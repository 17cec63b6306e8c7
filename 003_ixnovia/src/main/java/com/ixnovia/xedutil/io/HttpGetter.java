/*
 * Fetches a URL with an HTTP GET through one Commons HttpClient, whose multi-threaded connection
 * manager lets a single HttpGetter, such as the shared getInstance one, serve several threads. get
 * applies the current cookie policy to each request and returns the whole response body for status
 * 200; any other status throws an IOException naming it. The finally block releases the connection
 * back to the manager on every path.
 */
package com.ixnovia.xedutil.io;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;

public class HttpGetter {
    private final HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
    private String cookiePolicy;

    private static final HttpGetter instance = new HttpGetter();

    public static HttpGetter getInstance() {
        return instance;
    }

    public HttpGetter() {
        this("rfc2109");
    }

    public HttpGetter(String cookiePolicy) {
        this.cookiePolicy = cookiePolicy;
    }

    public String getCookiePolicy() {
        return cookiePolicy;
    }

    public void setCookiePolicy(String cookiePolicy) {
        this.cookiePolicy = cookiePolicy;
    }

    public byte[] get(String url) throws IOException {
        GetMethod get = new GetMethod(url);
        try {
            get.getParams().setCookiePolicy(cookiePolicy);
            int statusCode = client.executeMethod(get);

            if (statusCode != HttpStatus.SC_OK) {
                throw new IOException("HTTP status: " + statusCode);
            }
            return get.getResponseBody();
        } finally {
            get.releaseConnection();
        }
    }
}
