/*
 * Models one environment entry: a name, a declared value with a Java wrapper type name, and an
 * optional runtime value from a mapping that takes precedence over the declared one. The Node
 * constructor reads the <env-entry> subtags and rejects entries without a name or with a type
 * outside the nine allowed wrapper names, and parseOrionXML later supplies the runtime value.
 * getValue converts whichever value is in effect into an object of the declared type, and
 * initializeEnvironmentEntries fills a map with those objects by name. writeXML writes the
 * declared form, while writeOrionXML and toString write the mapping form.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnvironmentEntry
        extends AbstractDescribable
        implements XMLizable {
    /* specified type, value must be interpreted/cast
     based on this type */

    protected String value;
    /**
     * Fully qualified wrapper class name that selects the conversion in getValue; null leaves the
     * value as a String.
     */
    protected String type;
    /**
     * Set from a mapping; when non-null it replaces value in getValue, toString and writeOrionXML,
     * but never in writeXML.
     */
    protected String runtimeValue;

    public EnvironmentEntry(
            String name,
            String value,
            String type,
            String description) {
        setName(name);
        setDescription(description);
        this.value = value;
        this.type = type;
    }

    public EnvironmentEntry(Node node) throws InstantiationException {
        NodeList children = node.getChildNodes();

        // The flags record that the required subtags appeared; env-entry-value is optional here,
        // so a missing value fails only later, in getValue.
        boolean nameSet = false;
        boolean typeSet = false;

        if (children != null) {
            for (int i = 0; i < children.getLength(); i++) {
                Node currentNode = children.item(i);
                String currentName = currentNode.getNodeName();

                // Skips DOM nodes whose names start with '#', such as the whitespace text between
                // tags.
                if (currentName.startsWith("#")) {
                    continue;
                }

                String currentValue = XMLUtils.getStringValue(currentNode);

                // An empty name does not count, so <env-entry-name></env-entry-name> ends in the
                // missing-name error below; subtags not named here are ignored.
                if (currentName.equals("env-entry-name") &&
                        (!currentValue.equals(""))) {
                    setName(currentValue);
                    nameSet = true;
                } else if (currentName.equals("env-entry-value")) {
                    value = currentValue;
                } else if (currentName.equals("env-entry-type")) {
                    type = currentValue;
                    typeSet = true;
                } else if (currentName.equals("description")) {
                    setDescription(currentValue);
                }
            }
        }

        if (!nameSet) {
            throw new InstantiationException("env-entry with missing env-entry-name subtag or empty value");
        }

        if (!typeSet) {
            throw new InstantiationException("env-entry '" + getName() + "' lacks an env-entry-type subtag");
        }

        String finalType = this.type;

        // Only these nine wrapper names pass, so "int" or "java.lang.Object" is rejected at parse
        // time; getValue's unknown-type branch is reached only by types set through setType or the
        // four-argument constructor.
        if (!finalType.equals("java.lang.Boolean") &&
                !finalType.equals("java.lang.String") &&
                !finalType.equals("java.lang.Integer") &&
                !finalType.equals("java.lang.Double") &&
                !finalType.equals("java.lang.Byte") &&
                !finalType.equals("java.lang.Short") &&
                !finalType.equals("java.lang.Long") &&
                !finalType.equals("java.lang.Character") &&
                !finalType.equals("java.lang.Float")) {
            throw new InstantiationException("Invalid env-entry-type for env-entry '" + getName() + "': '" + finalType + "', legal values are: 'java.lang.Boolean', " +
                    "'java.lang.String', 'java.lang.Integer', 'java.lang.Double', 'java.lang.Byte', 'java.lang.Short', 'java.lang.Long', 'java.lang.Character' and 'java.lang.Float'");
        }
    }

    public Object getValue() throws InstantiationException {
        // The runtime value wins when present: a declared value "10" with runtime value "20" and
        // type java.lang.Integer yields Integer 20.
        return getValue("env-entry", "env-entry-type", getName(), type, runtimeValue == null ? value : runtimeValue);
    }

    /**
     * tagname, typetagname and typename appear only in error messages; the result depends on type
     * and value alone.
     */
    public static Object getValue(String tagname,
                                  String typetagname,
                                  String typename,
                                  String type,
                                  String value) throws InstantiationException {
        // parse the stored value into the declared type

        if (value == null) // no value specified
        {
            throw new InstantiationException("Value not set");
        }

        if (type == null) {
            return value;
        } // no type, make it a String

        try {
            // Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1"
            // quietly become false instead of failing.
            if (type.equals("java.lang.Boolean")) {
                return Boolean.valueOf(value);
            }
            if (type.equals("java.lang.String")) {
                return value;
            }
            if (type.equals("java.lang.Integer")) {
                // Integer.valueOf does not trim, so "42" yields 42 while " 42" fails and reaches
                // the numeric error below.
                return Integer.valueOf(value);
            }
            if (type.equals("java.lang.Double")) {
                return Double.valueOf(value);
            }
            if (type.equals("java.lang.Byte")) {
                return Byte.valueOf(value);
            }
            if (type.equals("java.lang.Short")) {
                return Short.valueOf(value);
            }
            if (type.equals("java.lang.Long")) {
                return Long.valueOf(value);
            }
            // A Character needs exactly one char: "" and "ab" each raise their own error, and "a"
            // yields 'a'.
            if (type.equals("java.lang.Character")) {
                if (value.length() == 0) {
                    throw new InstantiationException("No value specified for java.lang.Character env-entry '" +
                            typename + "'");
                }
                if (value.length() > 1) {
                    throw new InstantiationException("Invalid value specified for java.lang.Character env-entry '" +
                            typename + "': '" + value + "'");
                }
                return new Character(value.charAt(0));
            }
            if (type.equals("java.lang.Float")) {
                return Float.valueOf(value);
            }
            throw new InstantiationException("Unknown " + typetagname + " for " + tagname +
                    " " + typename + ": '" + type + "'");
        } catch (NumberFormatException e) {
            // A parse failure from any numeric branch becomes an InstantiationException carrying
            // the raw text, for example "4x" with type java.lang.Integer.
            throw new InstantiationException("Invalid numeric value: " + value);
        }
    }

    /**
     * Writes the declared value, not the runtime value, and substitutes "unnamed",
     * java.lang.String and an empty value for missing parts.
     */
    public void writeXML(PrintWriter out, String indent) {
        out.println(indent + "<env-entry>");

        if (getDescription() != null) {
            out.println(indent + "\t" + "<description>" + XMLUtils.encode(getDescription()) + "</description>");
        }

        if (getName() != null) {
            out.println(indent + "\t" + "<env-entry-name>" + XMLUtils.encode(getName()) + "</env-entry-name>");
        } else {
            out.println(indent + "\t" + "<env-entry-name>unnamed</env-entry-name>");
        }

        if (type != null) {
            out.println(indent + "\t" + "<env-entry-type>" + XMLUtils.encode(type) + "</env-entry-type>");
        } else {
            out.println(indent + "\t" + "<env-entry-type>java.lang.String</env-entry-type>");
        }

        if (value != null) {
            out.println(indent + "\t" + "<env-entry-value>" + XMLUtils.encode(value) + "</env-entry-value>");
        } else {
            out.println(indent + "\t" + "<env-entry-value></env-entry-value>");
        }

        out.println(indent + "</env-entry>");
    }

    public void parseOrionXML(Node node) throws InstantiationException {
        // The element body is tried first and the value attribute only when the body is null; with
        // neither, the mapping is rejected.
        runtimeValue = XMLUtils.getStringValue(node);

        if (runtimeValue == null) {
            runtimeValue = XMLUtils.getNodeAttribute(node, "value");

            if (runtimeValue == null) {
                throw new InstantiationException("env-entry-mapping '" + getName() + "' must contain a body (value)");
            }
        }
    }

    public void writeOrionXML(PrintWriter out, String indent) {
        out.println(indent + toString());
    }

    public String toString() {
        return "<env-entry-mapping name=\"" + XMLUtils.encode(getName()) + "\">"
                + XMLUtils.encode(runtimeValue == null ? value : runtimeValue)
                + "</env-entry-mapping>";
    }


    /*
     * returns true if  runtimeValue is NON-null  such that
     * developer can easily decide between using which object.
     */
    public boolean hasRuntimeValue() {
        return !(runtimeValue == null);
    }

    public static void initializeEnvironmentEntries(
            Map envMap,
            List entries) throws InstantiationException {
        // Puts each entry's converted value under its name, so a later entry with the same name
        // overwrites an earlier one; the first conversion that throws stops the loop and leaves
        // the entries already put in the map.
        Iterator i = entries.iterator();

        while (i.hasNext()) {
            EnvironmentEntry env = (EnvironmentEntry) i.next();
            envMap.put(env.getName(), env.getValue());
        }
    }

    public void setValue(String value) {
        String oldValue = this.value;
        this.value = value;
        firePropertyChangeEvent("value", oldValue, value);
    }

    public void setRuntimeValue(String runtimeValue) {
        String oldValue = this.runtimeValue;
        this.runtimeValue = runtimeValue;
        // Both value setters report under the property name "value", so a listener cannot tell a
        // declared change from a runtime one by that name.
        firePropertyChangeEvent("value", oldValue, runtimeValue);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        String oldType = this.type;
        this.type = type;
        firePropertyChangeEvent("type", oldType, type);
    }
}
