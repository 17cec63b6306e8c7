/*
 * Reads values out of a DOM tree and writes simple XML text by hand. The read helpers look only at
 * direct children and attributes. The write helpers print one or more lines per collection or map
 * entry to a PrintWriter, escaping each value with encode. getRootNode wraps a byte array, lets
 * getDocument pick a parser from the xml.parser system property, and returns the document element,
 * turning parse failures into InstantiationException. The parse helpers likewise turn bad setting
 * text into InstantiationException messages that name the setting.
 */
package com.dorbevel.xml;

import com.dorbevel.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils {
	/**
	 * Three-state result of getBooleanNodeAttribute, so a caller can tell a missing attribute from
	 * one set to something other than true.
	 */
	public final static int BOOLEAN_UNDEFINED = 0;
	public final static int BOOLEAN_TRUE = 1;
	public final static int BOOLEAN_FALSE = 2;

	public static String getSubnodeValue(Node parent, String subnode) {
		Node node = getSubnode(parent, subnode);

		return node == null ? null : getStringValue(node);
	}

	/**
	 * Searches direct children only and returns the first whose node name equals subnode exactly;
	 * a later child with the same name is never seen.
	 */
	public static Node getSubnode(Node parent, String subnode) {
		NodeList nodes = parent.getChildNodes();
		Node node;

		if (nodes != null)
			for (int i = 0; i < nodes.getLength(); i++) {
				node = nodes.item(i);

				String name = node.getNodeName();

				if (name.equals(subnode))
					return node;
			}

		return null;
	}

	/**
	 * Reads only the first child, so for <a>x<!--c-->y</a> the result is "x"; if the first child
	 * is an element, its DOM node value is null and "" is returned.
	 */
	public static String getStringValue(Node node) {
		Node child = node.getFirstChild();
		if (child == null)
			return "";

		String value = child.getNodeValue();
		if (value == null)
			return "";

		return value.trim();
	}

	/**
	 * In DOM, non-element nodes have no attribute map, so a null map yields null instead of
	 * failing.
	 */
	public static String getNodeAttribute(Node node, String name) {
		NamedNodeMap map = node.getAttributes();
		if (map == null)
			return null;
		Node namedNode = map.getNamedItem(name);
		if (namedNode == null)
			return null;
		return namedNode.getNodeValue();
	}

	public static int getBooleanNodeAttribute(Node node, String name) {
		String value = getNodeAttribute(node, name);

		if (value == null)
			return BOOLEAN_UNDEFINED;
		// The match is case-sensitive: "true" gives BOOLEAN_TRUE, while "TRUE" or "yes" give
		// BOOLEAN_FALSE.
		return value.equals("true") ? BOOLEAN_TRUE : BOOLEAN_FALSE;
	}

	/**
	 * Null becomes "", so writers can pass optional values straight through.
	 */
	public static String encode(String string) {
		if (string == null)
			return "";

		// '&' must be replaced first, or the '&' in the "&lt;", "&gt;" and "&quot;" just added
		// would be escaped again. For example, "<" would become "&amp;lt;".
		if (string.indexOf('&') >= 0)
			string = StringUtils.replace(string, '&', "&amp;");
		if (string.indexOf('<') >= 0)
			string = StringUtils.replace(string, '<', "&lt;");
		if (string.indexOf('>') >= 0)
			string = StringUtils.replace(string, '>', "&gt;");
		if (string.indexOf('"') >= 0)
			string = StringUtils.replace(string, '"', "&quot;");

		return string;
	}

	/**
	 * Writes a collection of XMLizable objects.
	 */
	public static void writeAll(Collection entries, PrintWriter out, String indention)
	throws IOException {
		Iterator iterator = entries.iterator();

		while (iterator.hasNext()) {
			((XMLizable) iterator.next()).writeXML(out, indention);
		}
	}

	/**
	 * Writes a list of strings:
	 *
	 * <pre
	 * > <tag>value</tag>
	 * </pre>
	 */
	public static void writeStrings(Collection entries, String tagName, PrintWriter out, String indention)
	throws IOException {
		Iterator iterator = entries.iterator();

		while (iterator.hasNext()) {
			// Only the value is escaped; tagName is written as given, so it must already be a
			// legal XML name. A null entry fails in toString.
			out.println(indention
			+ "<"
			+ tagName
			+ ">"
			+ encode(iterator.next().toString())
			+ "</"
			+ tagName
			+ ">");
		}
	}

	/**
	 * Writes a list of strings like <tag attribute="value"/>
	 */
	public static void writeAttributeTags(Collection entries, String tagName, String attributeName, PrintWriter out, String indention)
	throws IOException {
		Iterator iterator = entries.iterator();

		while (iterator.hasNext()) {
			out.println(indention
			+ "<"
			+ tagName
			+ " "
			+ attributeName
			+ "=\""
			+ encode(iterator.next().toString())
			+ "\" />");
		}
	}

	/**
	 * Writes a compressed form of a map as single tags.
	 */
	public static void writeCompressedMap(Map map, String tagName, PrintWriter out, String keyName, String valueName, String indention) {
		Iterator iterator = map.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();

			// For example {"a":"1"} with tag entry and names k and v gives <entry k="a" v="1" />.
			out.println(indention
			+ "<"
			+ tagName
			+ " "
			+ keyName
			+ "=\""
			+ encode(entry.getKey().toString())
			+ "\" "
			+ valueName
			+ "=\""
			+ encode(entry.getValue().toString())
			+ "\" />");
		}
	}

	/**
	 * Writes an extended form of a map as nested tags:
	 *
	 * <pre
	 * > <tag> <key>keyentry</key>
	 * <value>value</value> </tag>
	 * </pre>
	 */
	public static void writeExtendedMap(Map map, String tagName, PrintWriter out, String keyName, String valueName, String indention) {
		Iterator iterator = map.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();

			// Each entry takes four lines, with the key and value lines indented one extra tab.
			out.println(indention + "<" + tagName + ">");
			out.println(indention
			+ "\t<"
			+ keyName
			+ ">"
			+ encode(entry.getKey().toString())
			+ "</"
			+ keyName
			+ ">");
			out.println(indention
			+ "\t<"
			+ valueName
			+ ">"
			+ encode(entry.getValue().toString())
			+ "</"
			+ valueName
			+ ">");
			out.println(indention + "</" + tagName + ">");
		}
	}

	public static Document getDocument(
	InputSource source,
	ErrorHandler handler,
	EntityResolver resolver,
	boolean validating)
	throws SAXException, IOException, InstantiationException {

		try {
			// Any Throwable on this path, including a parse error or a missing class, is
			// swallowed, and the javax parser is used instead.
			if ("xerces".equals(System.getProperty("xml.parser")))
				return XercesXMLUtils.getXercesDocument(source, handler, resolver, validating);
		} catch (Throwable e) // fall back to the javax parser
		{}

		return JavaxXMLUtils.getJavaxDocument(source, handler, resolver, validating);
	}

	/**
	 * DOM names text and comment nodes "#text" and "#comment", so this tells them apart from
	 * element names.
	 */
	public static boolean isCommentOrID(String name) {
		return name.startsWith("#");
	}

	public static Node getRootNode(byte[] source, EntityResolver resolver, String name) throws InstantiationException, IOException {
		try {
			InputSource inputSource = new InputSource(new ByteArrayInputStream(source));
			// Parses without an error handler and without validation; an IOException from reading
			// passes through unchanged.
			Document document = getDocument(inputSource, null, resolver, false);
			if (document == null)
				throw new InstantiationException("Error parsing " + name + ", empty document");

			Element element = document.getDocumentElement();
			if (element == null)
				throw new InstantiationException("Error parsing " + name + ", empty document");

			return element;
		} catch (SAXException e) {
			throw new InstantiationException("Error parsing " + name + ": " + e.getMessage());
		}
	}

	/**
	 * Accepts "true" or "false" in any case, such as "TRUE"; anything else, such as "yes", throws
	 * with desc in the message. A null value fails with NullPointerException.
	 */
	public static boolean parseBoolean(String desc, String value) throws InstantiationException {
		if (value.equalsIgnoreCase("true"))
			return true;else if (value.equalsIgnoreCase("false"))
			return false;
		else
			throw new InstantiationException(desc + " must be either 'true' or 'false', not '" + value + "'");
	}

	public static int parseInt(String desc, String value) throws InstantiationException {
		try {
			// Integer.parseInt also rejects null, blanks and values outside the int range, so each
			// gets the same message, e.g. "Illegal port value: '12a', must be numeric".
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new InstantiationException("Illegal " + desc + " value: '" + value + "', must be numeric");
		}
	}

	public static long parseLong(String desc, String value) throws InstantiationException {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new InstantiationException("Illegal " + desc + " value: '" + value + "', must be numeric");
		}
	}
}
