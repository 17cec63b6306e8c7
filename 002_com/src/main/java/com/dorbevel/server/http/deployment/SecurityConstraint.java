/*
 * Reads one security-constraint element into its resource collections, required roles and
 * transport guarantee, and writes the same shape back. The descriptor argument is used only to
 * name the application in the error for an unknown guarantee. The roles list exists only when an
 * auth-constraint was present, so callers test hasAuthorizationConstraint before using
 * getRoleNames.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One <security-constraint>: resource collections, the roles of its auth-constraint and its
 * transport guarantee (0 NONE, 1 INTEGRAL, 2 CONFIDENTIAL).
 */
public class SecurityConstraint implements XMLizable {
    /**
     * Each name's index is the value stored in transportGuarantee, and writeXML looks the name up
     * by that index, so the order must not change.
     */
    private static final String[] GUARANTEES = {"NONE", "INTEGRAL", "CONFIDENTIAL"};

    protected List resourceCollections = new ArrayList();
    /**
     * Null means no auth-constraint element. An empty list means one was given with no role-name,
     * and hasAuthorizationConstraint still reports that as a constraint.
     */
    protected List roleNames;
    /**
     * Stays 0 (NONE) when there is no user-data-constraint, and writeXML then omits the element.
     */
    protected int transportGuarantee;

    public SecurityConstraint(HttpApplicationDescriptor descriptor, Node node) throws InstantiationException {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            String tag = n.getNodeName();
            if (tag.equals("web-resource-collection"))
                resourceCollections.add(new ResourceCollection(n));
            else if (tag.equals("auth-constraint")) {
                // A second auth-constraint replaces the roles of the first rather than adding to
                // them.
                roleNames = new ArrayList();
                NodeList roles = n.getChildNodes();
                for (int x = 0; x < roles.getLength(); x++)
                    if (roles.item(x).getNodeName().equals("role-name"))
                        roleNames.add(XMLUtils.getStringValue(roles.item(x)));
            } else if (tag.equals("user-data-constraint")) {
                String guarantee = XMLUtils.getSubnodeValue(n, "transport-guarantee");
                // Set to -1 so the loop below can signal a miss; matching ignores case, so
                // "confidential" gives 2.
                transportGuarantee = -1;
                for (int x = 0; x < GUARANTEES.length; x++)
                    if (GUARANTEES[x].equalsIgnoreCase(guarantee))
                        transportGuarantee = x;
                // A missing transport-guarantee also ends here, since equalsIgnoreCase(null) is
                // false for every name.
                if (transportGuarantee < 0)
                    throw new InstantiationException("Unknown transport-guarantee in security-constraint of "
                                                     + descriptor.getName() + ": " + guarantee);
            }
        }
    }

    public List getResourceCollections() {
        return resourceCollections;
    }

    public boolean hasAuthorizationConstraint() {
        return roleNames != null;
    }

    public List getRoleNames() {
        return roleNames;
    }

    public int getTransportGuarantee() {
        return transportGuarantee;
    }

    public void writeXML(PrintWriter out, String indention) {
        out.println(indention + "<security-constraint>");
        for (int i = 0; i < resourceCollections.size(); i++)
            ((ResourceCollection)resourceCollections.get(i)).writeXML(out, indention + "\t");
        if (roleNames != null) {
            out.println(indention + "\t<auth-constraint>");
            for (int i = 0; i < roleNames.size(); i++)
                out.println(indention + "\t\t<role-name>" + XMLUtils.encode((String)roleNames.get(i)) + "</role-name>");
            out.println(indention + "\t</auth-constraint>");
        }
        // Only non-default guarantees are written; NONE is implied when the element is left out.
        if (transportGuarantee != 0)
            out.println(indention + "\t<user-data-constraint><transport-guarantee>" + GUARANTEES[transportGuarantee]
                        + "</transport-guarantee></user-data-constraint>");
        out.println(indention + "</security-constraint>");
    }
}
