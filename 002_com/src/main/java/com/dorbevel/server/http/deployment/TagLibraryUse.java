/*
 * Holds one taglib entry read from a deployment descriptor node and writes it back out as XML. The
 * constructor reads the taglib-uri and taglib-location subnodes, and writeXML prints them one tab
 * deeper than the enclosing taglib element.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * One <taglib>: a tag library URI and the location of its descriptor.
 */
public class TagLibraryUse implements XMLizable {
    protected String uri;
    protected String location;

    public TagLibraryUse(Node node) throws InstantiationException {
        uri = XMLUtils.getSubnodeValue(node, "taglib-uri");
        location = XMLUtils.getSubnodeValue(node, "taglib-location");
        // Only the URI is required; a missing location stays null, and writeXML then leaves its
        // element out.
        if (uri == null)
            throw new InstantiationException("taglib with missing taglib-uri subtag");
    }

    public String getURI() {
        return uri;
    }

    public String getLocation() {
        return location;
    }

    public void writeXML(PrintWriter out, String indention) {
        out.println(indention + "<taglib>");
        out.println(indention + "\t<taglib-uri>" + XMLUtils.encode(uri) + "</taglib-uri>");
        if (location != null)
            out.println(indention + "\t<taglib-location>" + XMLUtils.encode(location) + "</taglib-location>");
        out.println(indention + "</taglib>");
    }
}
