/*
 * Collects the URL patterns and HTTP methods of one web-resource-collection element for the
 * security constraint that owns it. The constructor fills both collections in one pass over the
 * element's children, and the getters hand out the live list and map. writeXML is package-private
 * and is called from SecurityConstraint.writeXML.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One <web-resource-collection>: URL patterns and the HTTP methods they cover. The method mask
 * maps upper-case method names to themselves; an empty mask covers every method.
 */
public class ResourceCollection {
    protected String name;
    /**
     * Patterns keep document order, duplicates included.
     */
    protected List urlPatterns = new ArrayList();
    /**
     * Key and value are the same upper-case name, so the map works as a set of methods.
     */
    protected Map methodMask = new HashMap();

    public ResourceCollection(Node node) {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            String tag = n.getNodeName();
            if (tag.equals("web-resource-name"))
                name = XMLUtils.getStringValue(n);
            else if (tag.equals("url-pattern"))
                urlPatterns.add(XMLUtils.getStringValue(n));
            else if (tag.equals("http-method")) {
                // Upper-casing makes "get" and "GET" one entry, so lookups against the mask need
                // upper-case method names.
                String method = XMLUtils.getStringValue(n).toUpperCase();
                methodMask.put(method, method);
            }
        }
    }

    public List getURLPatterns() {
        return urlPatterns;
    }

    public Map getMethodMask() {
        return methodMask;
    }

    void writeXML(PrintWriter out, String indention) {
        out.println(indention + "<web-resource-collection>");
        if (name != null)
            out.println(indention + "\t<web-resource-name>" + XMLUtils.encode(name) + "</web-resource-name>");
        for (int i = 0; i < urlPatterns.size(); i++)
            out.println(indention + "\t<url-pattern>" + XMLUtils.encode((String)urlPatterns.get(i)) + "</url-pattern>");
        // Methods are written upper-cased and in hash order, not in the order they were given.
        for (Iterator it = methodMask.keySet().iterator(); it.hasNext();)
            out.println(indention + "\t<http-method>" + it.next() + "</http-method>");
        out.println(indention + "</web-resource-collection>");
    }
}
