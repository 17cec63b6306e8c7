/*
 * Reads one expiration-setting element and turns its expires attribute into seconds for callers.
 * The constructor checks the attribute up front, so getExpirationTime can parse it later without
 * handling errors of its own.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * One <expiration-setting url-pattern="..." expires="..."/>; expires is in seconds, or "never".
 */
public class ExpirationSetting implements XMLizable {
    /**
     * Null when the element has no url-pattern attribute; writeXML then leaves that attribute out.
     */
    protected String urlPattern;
    protected String expires;

    public ExpirationSetting(Node node) throws InstantiationException {
        urlPattern = XMLUtils.getNodeAttribute(node, "url-pattern");
        expires = XMLUtils.getNodeAttribute(node, "expires");
        if (expires == null)
            throw new InstantiationException("expiration-setting with missing expires attribute");
        // The parse result is discarded and the raw string is kept, so writeXML writes it back as
        // given; "NEVER" in any case skips the parse.
        if (!expires.equalsIgnoreCase("never"))
            XMLUtils.parseInt("expires", expires);
    }

    public String getURLPattern() {
        return urlPattern;
    }

    /**
     * Seconds until a response expires; -1 for "never".
     */
    public int getExpirationTime() {
        // Example: "3600" gives 3600, and "Never" gives -1.
        return expires.equalsIgnoreCase("never") ? -1 : Integer.parseInt(expires);
    }

    public void writeXML(PrintWriter out, String indention) {
        out.println(indention + "<expiration-setting" + (urlPattern == null ? "" : " url-pattern=\"" + XMLUtils.encode(urlPattern) + "\"")
                    + " expires=\"" + XMLUtils.encode(expires) + "\" />");
    }
}
