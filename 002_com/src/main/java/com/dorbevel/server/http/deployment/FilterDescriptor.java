/*
 * Builds a filter description by scanning the direct children of a <filter> element and writes it
 * back in the same shape. Unknown child tags are skipped. A repeated name, class or display-name
 * tag overwrites the earlier value. Init parameters are written by
 * ServletDescriptor.writeInitParameters, the helper the servlet entries also use.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One <filter>: name, class, display name and init parameters.
 */
public class FilterDescriptor implements XMLizable {
    protected String name;
    protected String className;
    protected String displayName;
    /**
     * Stays null until the first init-param is seen. That is how hasInitParameters and writeXML
     * tell that none were given, and getInitParameters returns null in that case.
     */
    protected Map initParameters;

    public FilterDescriptor(Node node) throws InstantiationException {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            String tag = n.getNodeName();
            if (tag.equals("filter-name"))
                name = XMLUtils.getStringValue(n);
            else if (tag.equals("filter-class"))
                className = XMLUtils.getStringValue(n);
            else if (tag.equals("display-name"))
                displayName = XMLUtils.getStringValue(n);
            else if (tag.equals("init-param")) {
                if (initParameters == null)
                    initParameters = new HashMap();
                // A repeated param-name replaces the earlier value through the HashMap put, and
                // the output order follows the map rather than the document.
                initParameters.put(XMLUtils.getSubnodeValue(n, "param-name"), XMLUtils.getSubnodeValue(n, "param-value"));
            }
        }
        // Checked after the loop so the child tags may appear in any order.
        if (name == null || className == null)
            throw new InstantiationException("filter with missing filter-name or filter-class subtag");
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    /**
     * The display name, or the filter name when none is given.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public boolean hasInitParameters() {
        return initParameters != null;
    }

    public Map getInitParameters() {
        return initParameters;
    }

    public void writeXML(PrintWriter out, String indention) {
        out.println(indention + "<filter>");
        if (displayName != null)
            out.println(indention + "\t<display-name>" + XMLUtils.encode(displayName) + "</display-name>");
        out.println(indention + "\t<filter-name>" + XMLUtils.encode(name) + "</filter-name>");
        out.println(indention + "\t<filter-class>" + XMLUtils.encode(className) + "</filter-class>");
        if (initParameters != null)
            ServletDescriptor.writeInitParameters(initParameters, out, indention + "\t");
        out.println(indention + "</filter>");
    }
}
