package com.ixnovia.xeddy.kernel;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes the instances a module descriptor declares. A top-level &lt;instance id="..." class="..."&gt;
 * is made on first request and then shared; its child elements are the constructor arguments:
 * nested &lt;instance class="..."&gt; or &lt;array class="component type"&gt; elements.
 */
public class Assembler {

    private final ClassLoader loader;
    private final Map<String, Element> definitions = new HashMap<String, Element>();
    private final Map<String, Object> instances = new HashMap<String, Object>();

    public Assembler(ClassLoader loader) {
        this.loader = loader;
    }

    /**
     * Adds the instances declared by a descriptor; a later declaration of an id replaces an
     * earlier one.
     */
    public void addDescriptor(Document descriptor) {
        // Only element children of the root count as declarations.
        for (Element e : children(descriptor.getDocumentElement())) {
            definitions.put(e.getAttribute("id"), e);
        }
    }

    /**
     * @throws IllegalArgumentException when no instance of that id is declared
     * @throws IllegalStateException when the instance cannot be made
     */
    public synchronized Object getInstance(String id) {
        Object o = instances.get(id);
        if (o == null) {
            Element def = definitions.get(id);
            if (def == null) {
                throw new IllegalArgumentException("No instance '" + id + "' declared");
            }
            o = create(def);
            // Cached only after create succeeds, so a failed make is tried again on the next
            // request.
            instances.put(id, o);
        }
        return o;
    }

    private Object create(Element e) {
        // Nested elements are made anew for each parent and are never shared or cached.
        List<Element> args = children(e);
        String cls = e.getAttribute("class");
        try {
            // Loads through the given loader and initializes the class, so its static initializers
            // run here.
            Class<?> c = Class.forName(cls, true, loader);
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                // Arguments are made depth first, before this element's own constructor is chosen.
                values[i] = create(args.get(i));
            }
            if ("array".equals(e.getTagName())) {
                // For an array, c is the component type: class java.lang.String with two children
                // gives String[2].
                Object a = Array.newInstance(c, values.length);
                for (int i = 0; i < values.length; i++) {
                    // Throws IllegalArgumentException when an element does not fit the component
                    // type.
                    Array.set(a, i, values[i]);
                }
                return a;
            }
            // The first public constructor whose parameters accept all values wins. Reflection
            // gives no fixed order, so overlapping constructors may be picked differently.
            for (Constructor<?> con : c.getConstructors()) {
                Class<?>[] types = con.getParameterTypes();
                boolean fits = types.length == values.length;
                for (int i = 0; fits && i < types.length; i++) {
                    // isInstance is false for primitive types, so constructors taking int or
                    // boolean never fit.
                    fits = types[i].isInstance(values[i]);
                }
                if (fits) {
                    return con.newInstance(values);
                }
            }
            throw new IllegalStateException("No public constructor of " + cls + " takes " + values.length + " such arguments");
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot make " + cls, ex);
        }
    }

    /**
     * Skips text, comments and whitespace between elements.
     */
    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
