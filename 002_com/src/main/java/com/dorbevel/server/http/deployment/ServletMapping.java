package com.dorbevel.server.http.deployment;

import com.dorbevel.server.http.ServletInstanceInfo;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ByteStringCache;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * One <servlet-mapping>. At runtime (after init) a mapping is exact (type 0, prefix is the whole
 * path), a path prefix (type 1, "/x/*", prefix "/x/") or an extension (type 2, "*.x", suffix ".x").
 * Sorted, exact mappings come first, then prefixes longest first, then extensions.
 */
public class ServletMapping implements XMLizable, Comparable {
    protected String servletName;
    protected String urlPattern;

    /**
     * Type, prefix, suffix and servlet name bytes are set only by init. Before init, type is 0 and
     * prefix is null.
     */
    private int type;
    private ByteString prefix;
    private ByteString suffix;
    private ByteString servletNameBytes;
    private ServletInstanceInfo servletInfo;

    public ServletMapping(Node node) throws InstantiationException {
        servletName = XMLUtils.getSubnodeValue(node, "servlet-name");
        urlPattern = XMLUtils.getSubnodeValue(node, "url-pattern");
        if (servletName == null || urlPattern == null)
            throw new InstantiationException("servlet-mapping with missing servlet-name or url-pattern subtag");
    }

    /**
     * Copies only the deployed name and pattern. The runtime form has to be built again by init.
     */
    public ServletMapping(ServletMapping mapping) {
        servletName = mapping.servletName;
        urlPattern = mapping.urlPattern;
    }

    /**
     * Prepares the runtime form. Returns false for the default mapping "/" (or an empty pattern),
     * which names the default servlet instead of being matched. Patterns are matched against paths
     * relative to the context path.
     */
    public boolean init(String contextPath, ByteStringCache cache) {
        // The servlet name bytes are set even for the default mapping, before init returns false
        // for it.
        servletNameBytes = cache.getByteString(servletName);
        String pattern = urlPattern;
        if (pattern.length() == 0 || pattern.equals("/"))
            return false;
        if (pattern.startsWith("*.")) {
            type = 2;
            // substring(1) keeps the dot, so "*.jsp" gives suffix ".jsp".
            suffix = cache.getByteString(pattern.substring(1));
        } else {
            if (!pattern.startsWith("/"))
                pattern = "/" + pattern;
            if (pattern.endsWith("/*")) {
                type = 1;
                prefix = cache.getByteString(pattern.substring(0, pattern.length() - 1));
            } else {
                type = 0;
                prefix = cache.getByteString(pattern);
            }
        }
        return true;
    }

    /**
     * Index of the first mapping matching path (trailing slashes already removed), or
     * Integer.MIN_VALUE. A negated index asks for a redirect that adds the trailing slash: path
     * names a prefix mapping's directory without the slash and CTS path-info rules are off.
     */
    public static int findMatch(ByteString originalPath, ByteString path, boolean endsWithSlash,
                                boolean useCTSPathInfo, ServletMapping[] mappings) {
        for (int i = 0; i < mappings.length; i++) {
            ServletMapping m = mappings[i];
            if (m.type == 0) {
                // An exact mapping also matches the path before its trailing slashes were removed.
                if (path.equals(m.prefix) || originalPath.equals(m.prefix))
                    return i;
            } else if (m.type == 1) {
                if (path.startsWith(m.prefix))
                    return i;
                // Path "/x" (length 2) against prefix "/x/" (length 3) names the directory without
                // its slash. The index is returned as is when the request had the slash or CTS
                // rules are on, and negated otherwise.
                if (path.length == m.prefix.length - 1 && m.prefix.startsWith(path))
                    return (endsWithSlash || useCTSPathInfo) ? i : -i;
            } else if (path.endsWith(m.suffix)) {
                return i;
            }
        }
        // Integer.MIN_VALUE cannot be confused with an index or a negated index, which all lie
        // between -(length-1) and length-1.
        return Integer.MIN_VALUE;
    }

    public int compareTo(Object o) {
        ServletMapping m = (ServletMapping)o;
        if (type != m.type)
            return type - m.type;
        // Reversed so longer prefixes come first: "/a/b/" sorts before "/a/". Exact and extension
        // mappings compare equal, so a stable sort keeps their order.
        return type == 1 ? m.prefix.length - prefix.length : 0;
    }

    public int getType() {
        return type;
    }

    public ByteString getPrefix() {
        return prefix;
    }

    public ByteString getSuffix() {
        return suffix;
    }

    public String getServletName() {
        return servletName;
    }

    public ByteString getServletNameAsByteString() {
        return servletNameBytes;
    }

    public ServletInstanceInfo getServletInfo() {
        return servletInfo;
    }

    public void setServletInfo(ServletInstanceInfo servletInfo) {
        this.servletInfo = servletInfo;
    }

    public void writeXML(PrintWriter out, String indention) {
        out.println(indention + "<servlet-mapping>");
        out.println(indention + "\t<servlet-name>" + XMLUtils.encode(servletName) + "</servlet-name>");
        out.println(indention + "\t<url-pattern>" + XMLUtils.encode(urlPattern) + "</url-pattern>");
        out.println(indention + "</servlet-mapping>");
    }
}
