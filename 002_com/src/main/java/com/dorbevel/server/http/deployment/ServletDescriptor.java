/*
 * Builds a servlet's deployment entry from a <servlet> element in one pass over its children and
 * writes it back as XML. The two vendor attributes on the tag are read before the children. The
 * child tags may come in any order, because the only required one, servlet-name, is checked after
 * the loop. The no-argument constructor and the name and class setters let an entry be built in
 * code instead. writeInitParameters is also used by FilterDescriptor.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.server.deployment.SecurityRoleReference;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One <servlet>: a servlet class or a jsp-file with its init parameters, load-on-startup,
 * run-as role and security-role-refs. The vendor attributes shared="true" (one instance for the
 * whole site) and autoreload="false" (no reload when the class file changes) may be set on the tag.
 */
public class ServletDescriptor implements XMLizable {
    protected String name;
    protected String className;
    protected String jspPage;
    protected String runAsRoleName;
    /**
     * Kept as the raw string so writeXML writes it back unchanged; getLoadOnStartup interprets it.
     */
    protected String loadOnStartup;
    /**
     * Created when the object is built, unlike the filter's map, so getInitParameters starts as an
     * empty map rather than null and writeXML calls writeInitParameters without a check.
     */
    protected Map initParameters = new HashMap();
    /**
     * Null until the first security-role-ref, so callers of getSecurityRoleReferences must handle
     * null.
     */
    protected List securityRoleReferences;
    protected boolean shared;
    /**
     * Defaults to true, as in the element constructor, where only the exact text "false" turns it
     * off.
     */
    protected boolean autoReload = true;

    public ServletDescriptor() {
    }

    public ServletDescriptor(Node node, URL url) throws InstantiationException {
        // Only the exact lower-case "true" turns sharing on; "TRUE" or a missing attribute leaves
        // it off.
        shared = "true".equals(XMLUtils.getNodeAttribute(node, "shared"));
        autoReload = !"false".equals(XMLUtils.getNodeAttribute(node, "autoreload"));
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            String tag = n.getNodeName();
            if (tag.equals("servlet-name"))
                name = XMLUtils.getStringValue(n);
            else if (tag.equals("servlet-class"))
                className = XMLUtils.getStringValue(n);
            else if (tag.equals("jsp-file"))
                jspPage = XMLUtils.getStringValue(n);
            else if (tag.equals("load-on-startup"))
                loadOnStartup = XMLUtils.getStringValue(n);
            else if (tag.equals("run-as"))
                runAsRoleName = XMLUtils.getSubnodeValue(n, "role-name");
            else if (tag.equals("init-param"))
                initParameters.put(XMLUtils.getSubnodeValue(n, "param-name"), XMLUtils.getSubnodeValue(n, "param-value"));
            else if (tag.equals("security-role-ref")) {
                if (securityRoleReferences == null)
                    securityRoleReferences = new ArrayList();
                securityRoleReferences.add(new SecurityRoleReference(n));
            }
        }
        if (name == null)
            throw new InstantiationException("servlet with missing servlet-name subtag" + (url == null ? "" : " in " + url));
        // A relative jsp-file is made absolute, so "index.jsp" becomes "/index.jsp", and writeXML
        // writes this form.
        if (jspPage != null && !jspPage.startsWith("/"))
            jspPage = "/" + jspPage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getJSPPage() {
        return jspPage;
    }

    public Map getInitParameters() {
        return initParameters;
    }

    /**
     * True for a load-on-startup tag that is empty or not negative; a negative value lets the
     * container load the servlet when it is first used.
     */
    public boolean getLoadOnStartup() {
        // No load-on-startup tag at all means the servlet is loaded when first used.
        if (loadOnStartup == null)
            return false;
        try {
            // Example: "0" and "5" give true, and "-1" gives false.
            return Integer.parseInt(loadOnStartup) >= 0;
        } catch (NumberFormatException e) {
            // Text that is not an integer, such as an empty string, counts as loading at startup.
            return true;
        }
    }

    public String getRunAsRoleName() {
        return runAsRoleName;
    }

    public List getSecurityRoleReferences() {
        return securityRoleReferences;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean getAutoReload() {
        return autoReload;
    }

    public void writeXML(PrintWriter out, String indention) throws IOException {
        out.println(indention + "<servlet>");
        out.println(indention + "\t<servlet-name>" + XMLUtils.encode(name) + "</servlet-name>");
        // A jsp-file takes precedence: when both were given, only the jsp-file is written and the
        // class name does not appear in the output.
        if (jspPage != null)
            out.println(indention + "\t<jsp-file>" + XMLUtils.encode(jspPage) + "</jsp-file>");
        else
            out.println(indention + "\t<servlet-class>" + XMLUtils.encode(className) + "</servlet-class>");
        writeInitParameters(initParameters, out, indention + "\t");
        if (loadOnStartup != null)
            out.println(indention + "\t<load-on-startup>" + XMLUtils.encode(loadOnStartup) + "</load-on-startup>");
        if (runAsRoleName != null)
            out.println(indention + "\t<run-as><role-name>" + XMLUtils.encode(runAsRoleName) + "</role-name></run-as>");
        // The null test sits in the loop condition, so a servlet without role references writes
        // none.
        for (int i = 0; securityRoleReferences != null && i < securityRoleReferences.size(); i++)
            ((XMLizable)securityRoleReferences.get(i)).writeXML(out, indention + "\t");
        out.println(indention + "</servlet>");
    }

    /**
     * Writes each map entry as one init-param line, in the map's iteration order; keys and values
     * are cast to String.
     */
    static void writeInitParameters(Map parameters, PrintWriter out, String indention) {
        for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            out.println(indention + "<init-param><param-name>" + XMLUtils.encode((String)e.getKey()) + "</param-name><param-value>"
                        + XMLUtils.encode((String)e.getValue()) + "</param-value></init-param>");
        }
    }
}
