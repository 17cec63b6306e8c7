/*
 * Reads one filter-mapping element into three strings and writes them back. Only filter-name is
 * required. url-pattern and servlet-name are each optional and written only when present, so a
 * mapping may carry either one, both or neither.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * One <filter-mapping>: a filter name with a url-pattern or a servlet-name.
 */
public class FilterMapping implements XMLizable {
    protected String filterName;
    protected String urlPattern;
    protected String servletName;

    public FilterMapping(Node node) throws InstantiationException {
        filterName = XMLUtils.getSubnodeValue(node, "filter-name");
        urlPattern = XMLUtils.getSubnodeValue(node, "url-pattern");
        servletName = XMLUtils.getSubnodeValue(node, "servlet-name");
        // Checked after all three reads, so a missing filter-name fails construction whatever the
        // other tags hold.
        if (filterName == null)
            throw new InstantiationException("filter-mapping with missing filter-name subtag");
    }

    public String getFilterName() {
        return filterName;
    }

    public String getURLPattern() {
        return urlPattern;
    }

    public String getServletName() {
        return servletName;
    }

    public void writeXML(PrintWriter out, String indention) {
        out.println(indention + "<filter-mapping>");
        out.println(indention + "\t<filter-name>" + XMLUtils.encode(filterName) + "</filter-name>");
        if (urlPattern != null)
            out.println(indention + "\t<url-pattern>" + XMLUtils.encode(urlPattern) + "</url-pattern>");
        if (servletName != null)
            out.println(indention + "\t<servlet-name>" + XMLUtils.encode(servletName) + "</servlet-name>");
        out.println(indention + "</filter-mapping>");
    }
}
