/*
 * Models one context parameter. The constructor reads it from the standard descriptor, and
 * parseOrionXML may later give it an override from the vendor descriptor. getValue prefers the
 * override. writeXML always writes the deployed value and writeOrionXML writes the override, so
 * each descriptor gets back its own value.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * One <context-param>; a <context-param-mapping> of the vendor descriptor can give it a runtime
 * value that replaces the deployed one.
 */
public class ContextParam implements XMLizable {
    protected String name;
    protected String value;
    protected String description;
    /**
     * Null until parseOrionXML sets it; null means no override, and that is what getValue and
     * hasRuntimeValue test.
     */
    protected String runtimeValue;

    public ContextParam(String name, String value, String description) {
        this.name = name;
        this.value = value;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return runtimeValue != null ? runtimeValue : value;
    }

    public boolean hasRuntimeValue() {
        return runtimeValue != null;
    }

    public void parseOrionXML(Node node) {
        // The value attribute wins, and the element's text is used only when that attribute yields
        // null, so value="x" with text "y" gives "x".
        runtimeValue = XMLUtils.getNodeAttribute(node, "value");
        if (runtimeValue == null)
            runtimeValue = XMLUtils.getStringValue(node);
    }

    public void writeOrionXML(PrintWriter out, String indention) {
        out.println(indention + "<context-param-mapping name=\"" + XMLUtils.encode(name) + "\">"
                    + XMLUtils.encode(runtimeValue) + "</context-param-mapping>");
    }

    public void writeXML(PrintWriter out, String indention) {
        out.println(indention + "<context-param>");
        if (description != null)
            out.println(indention + "\t<description>" + XMLUtils.encode(description) + "</description>");
        out.println(indention + "\t<param-name>" + XMLUtils.encode(name) + "</param-name>");
        out.println(indention + "\t<param-value>" + XMLUtils.encode(value) + "</param-value>");
        out.println(indention + "</context-param>");
    }
}
