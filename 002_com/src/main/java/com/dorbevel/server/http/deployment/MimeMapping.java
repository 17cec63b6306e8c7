/*
 * Pairs a file extension with a mime type, read by the Node constructor or set through the
 * setters. It can also carry a request handler that parseDeploymentXML takes from the vendor
 * descriptor. writeXML and writeDeploymentXML each write their part to its own descriptor.
 * Equality and hashing use the extension alone, so a hash set or map of mappings keeps one entry
 * per extension.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * One <mime-mapping>: a file extension (key) and its mime type (value), optionally with a
 * request handler (servlet) from a <mime-mapping-deployment>. Mappings are equal when their
 * extensions are.
 */
public class MimeMapping implements XMLizable {
    protected String key;
    protected String value;
    protected String requestHandler;

    /**
     * Leaves every field null until the setters fill them.
     */
    public MimeMapping() {
    }

    public MimeMapping(Node node) throws InstantiationException {
        key = XMLUtils.getSubnodeValue(node, "extension");
        value = XMLUtils.getSubnodeValue(node, "mime-type");
        if (key == null || value == null)
            throw new InstantiationException("mime-mapping with missing extension or mime-type subtag");
    }

    /**
     * Declared as Object, though the field holds a String.
     */
    public Object getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRequestHandler() {
        return requestHandler;
    }

    public void setRequestHandler(String requestHandler) {
        this.requestHandler = requestHandler;
    }

    public void parseDeploymentXML(Node node) {
        // A null attribute value leaves any handler already set in place rather than clearing it.
        String handler = XMLUtils.getNodeAttribute(node, "request-handler");
        if (handler != null)
            requestHandler = handler;
    }

    public void writeDeploymentXML(PrintWriter out, String indention) {
        out.println(indention + "<mime-mapping-deployment extension=\"" + XMLUtils.encode(key)
                    + "\" request-handler=\"" + XMLUtils.encode(requestHandler) + "\" />");
    }

    public void writeXML(PrintWriter out, String indention) {
        out.println(indention + "<mime-mapping>");
        out.println(indention + "\t<extension>" + XMLUtils.encode(key) + "</extension>");
        out.println(indention + "\t<mime-type>" + XMLUtils.encode(value) + "</mime-type>");
        out.println(indention + "</mime-mapping>");
    }

    public boolean equals(Object o) {
        // Compares extensions only: "html" with "text/html" equals "html" with "text/plain"; a
        // null key matches nothing.
        return o instanceof MimeMapping && key != null && key.equals(((MimeMapping)o).key);
    }

    public int hashCode() {
        // A null key hashes to 0; otherwise this is the extension's hash, in line with equals
        // comparing only the key.
        return key == null ? 0 : key.hashCode();
    }
}
