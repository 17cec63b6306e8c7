// Stand-in for the outside monitoring library's XML helpers (oracle.dms.util.XmlUtil).
package oracle.dms.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtil
{
    /** The first child element with the tag name, or null. */
    public static Element getChildByName(Element parent, String tag)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element)n).getTagName().equals(tag))
                return (Element)n;
        return null;
    }

    /** The text below the element, trimmed. */
    public static String getText(Element e)
    {
        return e.getTextContent().trim();
    }

    /** Parses a received document into its root element, without loading any DTD or entity. */
    public static Element parse(InputStream in) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(in).getDocumentElement();
    }

    /** Escapes text for an XML attribute or element. */
    public static String escape(String s)
    {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
