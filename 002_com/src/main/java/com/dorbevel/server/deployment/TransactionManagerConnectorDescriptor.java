/*
 * Turns a transaction-manager-connector XML element into a describable object and writes it back
 * in the same shape. The element's class attribute becomes the name, display-name becomes the
 * display name, and child elements give a description and name/value properties kept in a map. The
 * constructor rejects an element with no class attribute or with any child element other than
 * property or description. writeXML emits the class and display-name attributes, then the
 * description and the properties.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransactionManagerConnectorDescriptor
extends
    AbstractDescribable
{
    /**
     * Maps property name to value. It stays null until the first property tag is read, so an
     * element with no properties writes none back; a repeated name keeps its last value.
     */
    private Map properties;

    public TransactionManagerConnectorDescriptor () {
    }

    public TransactionManagerConnectorDescriptor (Node xmlElement)
    throws
        InstantiationException
    {
        String className = XMLUtils.getNodeAttribute (xmlElement, "class");

        if (className == null)
            throw new InstantiationException ("transaction-manager-connector with missing class attribute");

        setName (className);

        setDisplayName (XMLUtils.getNodeAttribute (xmlElement, "display-name"));

        NodeList propList = xmlElement.getChildNodes ();

        if (propList != null) {
            for (int trav = 0; trav < propList.getLength (); ++trav) {
                Node curr = propList.item(trav);
                String nodeName = curr.getNodeName ();

                // DOM names such as #text and #comment start with '#', so whitespace and comments
                // between tags are skipped rather than rejected as unknown subtags.
                if (!nodeName.startsWith ("#")) {
                    if (nodeName.equals ("property")) {
                        String propName = XMLUtils.getNodeAttribute (curr, "name");
                        String propValue = XMLUtils.getNodeAttribute (curr, "value");

                        if (propName == null)
                            throw new InstantiationException ("property tag with missing name attribute");

                        if (propName == null)
                            throw new InstantiationException ("property tag with missing value attribute");

                        if (properties == null)
                            properties = new HashMap ();

                        properties.put (propName, propValue);
                    }
                    else if (nodeName.equals ("description")) {
                        // If more than one description tag appears, the last one read is kept.
                        setDescription (XMLUtils.getStringValue (curr));
                    }
                    else {
                        throw new InstantiationException ("Unknown property subtag: " + nodeName);
                    }
                }
            }
        }
    }

    public void writeXML (PrintWriter pw, String indent) throws IOException {
        pw.print (indent + "<transaction-manager-connector");

        pw.print (" class=\"" + XMLUtils.encode (getName ()) + "\"");

        if (getDisplayName () != null)
            pw.print (" display-name=\"" + XMLUtils.encode (getDisplayName ()) + "\"");

        pw.println (">");

        if (getDescription () != null)
            pw.println (indent + "\t<description>" + XMLUtils.encode (getDescription ()) + "</description>");

        // Written as property elements with name and value attributes, the same form the
        // constructor reads.
        if (properties != null)
            XMLUtils.writeCompressedMap (properties, "property", pw, "name", "value", indent + "\t");

        pw.println (indent + "</transaction-manager-connector>");
    }
}
