/*
 * Holds the class name of one listener, made either directly from a name or from a <listener>
 * element, and writes it back as XML.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * One <listener>: the class of a context, context-attribute or session listener.
 */
public class ListenerDescriptor implements XMLizable {
    protected String className;

    /**
     * Takes the class name as given, without the null check that the element constructor makes.
     */
    public ListenerDescriptor(String className) {
        this.className = className;
    }

    public ListenerDescriptor(Node node) throws InstantiationException {
        className = XMLUtils.getSubnodeValue(node, "listener-class");
        // A listener without a class name cannot be built from XML; the exception names the
        // missing subtag.
        if (className == null)
            throw new InstantiationException("listener with missing listener-class subtag");
    }

    public String getClassName() {
        return className;
    }

    public void writeXML(PrintWriter out, String indention) {
        out.println(indention + "<listener>");
        out.println(indention + "\t<listener-class>" + XMLUtils.encode(className) + "</listener-class>");
        out.println(indention + "</listener>");
    }
}
