/*
 * Works out which elements, text or nothing may be inserted at a DOM position, by running a DTD's
 * content models as nondeterministic automata. A caller gives a range or a node/offset pair. The
 * children before and after that point are turned into tokens, and a map holding one Suggestion
 * per declared element plus PCDATA and EMPTY is built. The map's flags are then set in order by
 * the container's content model, the automaton run on the preceding tokens, an optional check that
 * the selected content fits inside each candidate, a look-ahead that tries to join each candidate
 * to the following tokens, and the filter. Automaton tables are built once per DTD element and
 * cached, and the same object also answers attribute and element-name queries.
 */
package com.ixnovia.xedutil.model;

import com.ixnovia.ndfa.AnyToken;
import com.ixnovia.ndfa.EmptyToken;
import com.ixnovia.ndfa.GrammarElement;
import com.ixnovia.ndfa.NDFATable;
import com.ixnovia.ndfa.NDFATableBuilder;
import com.ixnovia.ndfa.Token;
import com.ixnovia.ndfa.TokenInspector;
import com.ixnovia.ndfa.impl.TokenImpl;
import com.ixnovia.xedutil.model.dtd.DTDAny;
import com.ixnovia.xedutil.model.dtd.DTDAttribute;
import com.ixnovia.xedutil.model.dtd.DTDChoice;
import com.ixnovia.xedutil.model.dtd.DTDContainer;
import com.ixnovia.xedutil.model.dtd.DTDElement;
import com.ixnovia.xedutil.model.dtd.DTDEmpty;
import com.ixnovia.xedutil.model.dtd.DTDItem;
import com.ixnovia.xedutil.model.dtd.DTDItemVisitor;
import com.ixnovia.xedutil.model.dtd.DTDMixed;
import com.ixnovia.xedutil.model.dtd.DTDName;
import com.ixnovia.xedutil.model.dtd.DTDPCData;
import com.ixnovia.xedutil.model.dtd.DTDRegularGrammarBuilder;
import com.ixnovia.xedutil.model.dtd.DTDSchemaExtension;
import com.ixnovia.xedutil.model.dtd.DTDSequence;
import com.ixnovia.xedutil.model.dtd.PCDataToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.Range;

public class DTDIntrospector {
    /**
     * Holds a single EMPTY suggestion whose before and container flags are cleared in the static
     * block below.
     */
    public static final Collection<Suggestion> DONE;

    static {
        DONE = new ArrayList<Suggestion>();
        Suggestion EMPTY = new Suggestion(EmptyToken.INSTANCE);
        EMPTY.setDisabledByBefore(false);
        EMPTY.setDisabledByContainer(false);
        DONE.add(EMPTY);
    }

    /**
     * Largest number of wildcard tokens disableByAfter places between a candidate and the
     * following content; the limit can shrink during a single call.
     */
    private static final int LOOK_AHAED_COUNT = 100;
    /**
     * Milliseconds a single rejected look-ahead check may take before disableByAfter lowers its
     * wildcard limit and stops trying larger gaps.
     */
    private static final long LOOK_AHEAD_TIMEOUT = 50;

    /**
     * One transition table per DTD element, built on first use by suggest and kept for the life of
     * this introspector, since nothing here removes entries.
     */
    private final HashMap<DTDElement, NDFATable> tableCache = new HashMap<DTDElement, NDFATable>();

    private final DTDSchemaExtension dtd;
    private final XMLConstructionFilter filter;

    public DTDIntrospector(DTDSchemaExtension dtd, XMLConstructionFilter filter) {
        this.dtd = dtd;
        this.filter = filter;
    }

    public DTDSchemaExtension getDTD() {
        return dtd;
    }

    public XMLConstructionFilter getFilter() {
        return filter;
    }

    /**
     * Returns an empty modifiable list when the element or attribute is not declared. Otherwise it
     * returns a fixed-size list backed by the attribute's options array, so callers cannot add to
     * that result.
     */
    public List<String> getAttributeOptions(String element, String attrName) {
        List<String> opts = new ArrayList<String>();
        DTDElement dtdElem = dtd.getElement(element);
        if (dtdElem == null) {
            return opts;
        }
        Map<String, DTDAttribute> attrMap = dtdElem.getAttributes();
        DTDAttribute attrDef = attrMap.get(attrName);
        if (attrDef == null) {
            return opts;
        }
        return Arrays.asList(attrDef.getOptions());
    }

    /**
     * Returns null, not an empty map, for an element the DTD does not declare;
     * getAvailableAttributes turns that null into an empty list.
     */
    public Map<String, DTDAttribute> getAttributes(String element) {
        DTDElement dtdElem = dtd.getElement(element);
        if (dtdElem != null) {
            return dtdElem.getAttributes();
        }
        return null;
    }

    public List<String> getAvailableAttributes(String element) {
        List<String> attrs = new ArrayList<String>();
        Map<String, DTDAttribute> attrMap = getAttributes(element);
        if (attrMap != null) {
            attrs = new ArrayList<String>(attrMap.keySet());
        }
        return attrs;
    }

    /**
     * Every suggestion in the map is returned, whether enabled or not, each carrying the flags set
     * by the steps below. Only the suggestions accepted after the before tokens go through the
     * content and after checks, while the container and filter steps touch the whole map. A null
     * wrap or after skips its step, but before must not be null, since enableByBefore takes its
     * size.
     */
    public Set<Suggestion> getAvailableElements(String container, List<Token> before, List<Token> wrap, List<Token> after) {
        HashMap<String, Suggestion> map = prepareSuggestionMap();
        enableByContainer(map, container);
        Set<Suggestion> suggestions = enableByBefore(map, container, before);
        if (wrap != null) {
            // Checks, for each candidate, whether the selected content would be valid inside that
            // candidate element.
            disableByContent(suggestions, wrap);
        }
        if (after != null) {
            // Needs before again, because each candidate is tested as the sequence before,
            // candidate, wildcards, after against the container's grammar.
            disableByAfter(map, container, before, suggestions, after);
        }
        if (filter != null) {
            disableByFilter(container, map, filter);
        }
        // Copies all map values, including entries that enableByContainer added for names the DTD
        // references but does not declare.
        Set<Suggestion> set = new HashSet<Suggestion>();
        set.addAll(map.values());
        return set;
    }

    /**
     * The container element is taken from the start node. Tokens before come from the start point
     * and tokens after from the end point, so the selected span between them is left out. A null
     * fragment gives null content, which skips the content check.
     */
    public Set<Suggestion> getAvailableElements(Node startContainer, int startOffset, Node endContainer, int endOffset, DocumentFragment fragment) {
        String containerName = getElementContainer(startContainer);
        List<Token> before = constructTokensBefore(startContainer, startOffset);
        List<Token> after = constructTokensAfter(endContainer, endOffset);
        List<Token> content = fragment == null ? null : constructInputTokens(fragment);
        return getAvailableElements(containerName, before, content, after);
    }

    /**
     * Unpacks the range's two boundary points for the node-based overload.
     */
    public Set<Suggestion> getAvailableElements(Range range, DocumentFragment fragment) {
        Node startContainer = range.getStartContainer();
        int startOffset = range.getStartOffset();
        Node endContainer = range.getEndContainer();
        int endOffset = range.getEndOffset();

        return getAvailableElements(startContainer, startOffset, endContainer, endOffset, fragment);
    }

    /**
     * Any declared element may start a document, so PCDATA and EMPTY are dropped and the container
     * and before flags are cleared; the content, after and filter flags are left untouched.
     */
    public Set<Suggestion> getAvailableRoots() {
        HashMap<String, Suggestion> map = prepareSuggestionMap();
        map.remove(PCDataToken.INSTANCE.getName());
        map.remove(EmptyToken.INSTANCE.getName());
        Set<Suggestion> suggs = new HashSet<Suggestion>();
        suggs.addAll(map.values());
        for (Suggestion s : suggs) {
            s.setDisabledByContainer(false);
            s.setDisabledByBefore(false);
        }
        return suggs;
    }

    /**
     * Appends one PCDATA token unless the list already ends with one, so adjacent text and CDATA
     * nodes count as a single run of character data. For example, text, CDATA, text gives one
     * PCDATA token.
     */
    private void pcdata2Token(List<Token> input) {
        int size = input.size();
        if (size > 0 && PCDataToken.INSTANCE.equals(input.get(size - 1))) {
            return;
        }
        input.add(PCDataToken.INSTANCE);
    }

    /**
     * Element children become tokens named after the node. Text becomes PCDATA only when it has
     * non-whitespace characters, and CDATA always does. Comments, processing instructions and
     * other node types add nothing.
     */
    private void node2Token(Node child, List<Token> input) {
        switch (child.getNodeType()) {
            case Node.ELEMENT_NODE:
                input.add(new TokenImpl(child.getNodeName()));
                break;
            case Node.TEXT_NODE:
                String value = child.getNodeValue().trim();
                if (!("".equals(value))) {
                    pcdata2Token(input);
                }
                break;
            case Node.CDATA_SECTION_NODE:
                pcdata2Token(input);
                break;
        }
    }

    /**
     * Tokenises the first offset children of the element, where offset is a child index.
     * appendPCDATA adds a trailing PCDATA token for text that lies before the caret inside a text
     * node.
     */
    private List<Token> constructTokensBeforeInternal(Element element, int offset, boolean appendPCDATA) {
        List<Token> input = new ArrayList<Token>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < offset; i++) {
            Node child = children.item(i);
            node2Token(child, input);
        }
        if (appendPCDATA) {
            pcdata2Token(input);
        }

        return input;
    }

    /**
     * Tokenises the children from index offset to the end, with an optional leading PCDATA token
     * for text after the caret in a text node. Putting that token first lets pcdata2Token merge it
     * with a following text child.
     */
    private List<Token> constructTokensAfterInternal(Element element, int offset, boolean prepedPCDATA) {
        List<Token> input = new ArrayList<Token>();
        if (prepedPCDATA) {
            pcdata2Token(input);
        }
        NodeList children = element.getChildNodes();
        for (int i = offset; i < children.getLength(); i++) {
            Node child = children.item(i);
            node2Token(child, input);
        }
        return input;
    }

    /**
     * Walks up from a text or other node to the nearest element and returns its name. It returns
     * null when no element ancestor exists, as for a document node.
     */
    public String getElementContainer(Node node) {
        if (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return node.getNodeName();
            } else {
                return getElementContainer(node.getParentNode());
            }
        }
        return null;
    }

    /**
     * Counts previous siblings to get the node's child index: the first child gives 0, the third
     * gives 2, and a null node gives -1.
     */
    public static int getIndexOf(Node node) {
        int cnt = -1;
        while (node != null) {
            cnt++;
            node = node.getPreviousSibling();
        }
        return cnt;
    }

    /**
     * For an element, offset is a child index; for text it is a character position. With the caret
     * at 3 in "ab cd" as the second child, "ab" is non-blank, so the result is the first child's
     * tokens followed by PCDATA. A text or CDATA node's parent must be an element, since it is
     * cast, and other node types give null.
     */
    public List<Token> constructTokensBefore(Node node, int offset) {
        if (node != null) {
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    return constructTokensBeforeInternal((Element) node, offset, false);
                case Node.TEXT_NODE:
                    String txt = node.getNodeValue().substring(0, offset).trim();
                    boolean pcdata = !("".equals(txt));
                    offset = getIndexOf(node);
                    node = node.getParentNode();
                    return constructTokensBeforeInternal((Element) node, offset, pcdata);
                case Node.CDATA_SECTION_NODE:
                    offset = getIndexOf(node);
                    node = node.getParentNode();
                    return constructTokensBeforeInternal((Element) node, offset, true);
            }
        }
        return null;
    }

    /**
     * Mirrors constructTokensBefore. Non-blank text after the caret adds a leading PCDATA token,
     * and siblings are read from just past the text node, at its index plus one. For an element,
     * offset is the first child index included.
     */
    public List<Token> constructTokensAfter(Node node, int offset) {
        if (node != null) {
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    return constructTokensAfterInternal((Element) node, offset, false);
                case Node.TEXT_NODE:
                    String txt = node.getNodeValue().substring(offset).trim();
                    boolean pcdata = !("".equals(txt));
                    offset = getIndexOf(node) + 1;
                    node = node.getParentNode();
                    return constructTokensAfterInternal((Element) node, offset, pcdata);
                case Node.CDATA_SECTION_NODE:
                    offset = getIndexOf(node) + 1;
                    node = node.getParentNode();
                    return constructTokensAfterInternal((Element) node, offset, true);
            }
        }
        return null;
    }

    /**
     * Tokenises every child of the node, as used for the fragment that would be wrapped; the node
     * itself adds no token.
     */
    public List<Token> constructInputTokens(Node parentNode) {
        List<Token> input = new ArrayList<Token>();
        NodeList children = parentNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            node2Token(child, input);
        }
        return input;
    }

    /**
     * Returns the declared element names sorted alphabetically, or null when there is no DTD.
     */
    public List<String> getElements() {
        DTDSchemaExtension dtd = getDTD();
        if (dtd != null) {
            Map<String, DTDElement> elements = dtd.getElements();
            ArrayList<String> names = new ArrayList<String>(elements.size());
            for (String name : elements.keySet()) {
                names.add(name);
            }
            Collections.sort(names);
            return names;
        }
        return null;
    }

    /**
     * Builds fresh Suggestion objects on each call, so flag changes from one query never carry
     * into the next. PCDATA and EMPTY are put in last under their token names, replacing any
     * element entry with the same key.
     */
    public HashMap<String, Suggestion> prepareSuggestionMap() {
        DTDSchemaExtension dtd = getDTD();
        if (dtd != null) {
            HashMap<String, Suggestion> sugestion = new HashMap<String, Suggestion>();
            Map<String, DTDElement> elements = dtd.getElements();
            for (String name : elements.keySet()) {
                sugestion.put(name, new Suggestion(name));
            }
            sugestion.put(PCDataToken.INSTANCE.getName(), new Suggestion(PCDataToken.INSTANCE));
            sugestion.put(EmptyToken.INSTANCE.getName(), new Suggestion(EmptyToken.INSTANCE));
            return sugestion;
        }

        return null;
    }

    /**
     * Returns the tokens the element's content model allows at offset within input. It returns
     * null when there is no DTD or the element is not declared, and otherwise passes on whatever
     * the inspector gives. Callers pass input.size() to ask what may follow all of the input, and
     * read null as rejection.
     */
    private Set<Token> suggest(String elementName, List<Token> input, int offset) {
        DTDSchemaExtension dtd = getDTD();
        if (dtd != null) {
            DTDElement dtdElem = dtd.getElement(elementName);
            if (dtdElem != null) {
                // The table depends only on the element's declaration, so it is built once and
                // reused for every later query on that element.
                NDFATable transitionTable = tableCache == null ? null : tableCache.get(dtdElem);
                if (transitionTable == null) {
                    GrammarElement rootGrammarElement = new DTDRegularGrammarBuilder().build(dtdElem);
                    transitionTable = new NDFATableBuilder(rootGrammarElement).build();
                    if (tableCache != null) {
                        tableCache.put(dtdElem, transitionTable);
                    }
                }
                TokenInspector inspector = new TokenInspector(transitionTable, input);
                return inspector.suggest(offset);
            }
        }
        return null;
    }

    /**
     * Clears the container flag for EMPTY and for each name that appears anywhere in the
     * container's content model, regardless of order or repetition. An undeclared container
     * changes nothing, and dtd must not be null here.
     */
    public void enableByContainer(HashMap<String, Suggestion> suggestion, String container) {
        DTDSchemaExtension dtd = getDTD();
        DTDElement element = dtd.getElement(container);
        if (element == null) {
            return;
        }
        DTDItem item = element.getContent();
        suggestion.get(EmptyToken.INSTANCE.getName()).setDisabledByContainer(false);

        SimpleDTDItemAdapter<HashMap<String, Suggestion>> visitor = new SimpleDTDItemAdapter<HashMap<String, Suggestion>>() {
            // ANY allows every element and text, so every suggestion is enabled by the container.
            @Override
            public void visit(DTDAny any, HashMap<String, Suggestion> data) {
                for (Suggestion s : data.values()) {
                    s.setDisabledByContainer(false);
                }
            }

            // For EMPTY content, only the EMPTY suggestion is allowed by the container.
            @Override
            public void visit(DTDEmpty empty, HashMap<String, Suggestion> data) {
                data.get(EmptyToken.INSTANCE.getName()).setDisabledByContainer(false);
            }

            // A name that the content model references but the DTD does not declare gets a new
            // suggestion added to the map, so it can still be offered.
            @Override
            public void visit(DTDName name, HashMap<String, Suggestion> data) {
                String str = name.getValue();
                Suggestion sug = data.get(str);
                if (sug == null) {
                    sug = new Suggestion(str);// may be an element not declared in the DTD
                    data.put(str, sug);
                }
                sug.setDisabledByContainer(false);
            }

            @Override
            public void visit(DTDPCData pcdata, HashMap<String, Suggestion> data) {
                data.get(PCDataToken.INSTANCE.getName()).setDisabledByContainer(false);
            }

            // Choice, sequence and mixed groups only recurse; order and repetition are judged by
            // the automaton in enableByBefore.
            @Override
            public void visit(DTDChoice choice, HashMap<String, Suggestion> data) {
                acceptChildren(choice, data);
            }

            @Override
            public void visit(DTDSequence sequence, HashMap<String, Suggestion> data) {
                acceptChildren(sequence, data);
            }

            @Override
            public void visit(DTDMixed mixed, HashMap<String, Suggestion> data) {
                acceptChildren(mixed, data);
            }
        };
        visitor.accept(item, suggestion);
    }

    /**
     * Runs the container's automaton over the before tokens and clears the before flag on each
     * suggestion whose name is among the tokens allowed next. Tokens with no matching map entry
     * are ignored. The returned set holds only these accepted suggestions and is the working set
     * for the later content and after checks.
     */
    public Set<Suggestion> enableByBefore(HashMap<String, Suggestion> suggestion, String container, List<Token> before) {
        Set<Token> tokens = suggest(container, before, before.size());
        Set<Suggestion> result = new HashSet<Suggestion>();
        if (tokens != null) {
            for (Token t : tokens) {
                Suggestion sug = suggestion.get(t.getName());
                if (sug != null) {
                    sug.setDisabledByBefore(false);
                    result.add(sug);
                }
            }
        }
        return result;
    }

    /**
     * For each candidate, runs the candidate element's own content model over the wrapped content.
     * A null result, which suggest also gives for a name the DTD does not declare, sets the
     * content flag.
     */
    public void disableByContent(Set<Suggestion> suggestion, List<Token> content) {
        Iterator<Suggestion> i = suggestion.iterator();
        while (i.hasNext()) {
            Suggestion sug = i.next();
            Token token = sug.getToken();
            sug.setDisabledByContent(suggest(token.getName(), content, content.size()) == null);
        }
    }

    /**
     * Tries gaps of 0 up to max wildcard tokens between the candidate and the after tokens, and
     * clears the flag as soon as one gap is accepted. For example, with before [a, b], candidate
     * c, gap 2 and after [d], the input is a, b, c, any, any, d, checked at offset 6. EMPTY is
     * skipped in the loop and judged at the end on before plus after alone.
     */
    public void disableByAfter(HashMap<String, Suggestion> map, String elementName, List<Token> before, Set<Suggestion> suggestion, List<Token> after) {
        List<Token> temp = new ArrayList<Token>(before.size() + 1 + after.size());
        // max is shared across all candidates, so a slow or failing check lowers the limit for
        // every candidate after it.
        int max = LOOK_AHAED_COUNT;
        Iterator<Suggestion> i = suggestion.iterator();
        while (i.hasNext()) {
            Suggestion sug = i.next();
            Token token = sug.getToken();
            if (token == EmptyToken.INSTANCE) {
                continue;
            }
            boolean disabledByAfter = false;
            K:
            for (int k = 0; k <= max; k++) {
                temp.clear();
                temp.addAll(before);
                temp.add(token);
                for (int e = 0; e < k; e++) {
                    temp.add(AnyToken.INSTANCE);
                }
                temp.addAll(after);
                long time = System.currentTimeMillis();
                try {
                    disabledByAfter = suggest(elementName, temp, temp.size()) == null;
                } catch (OutOfMemoryError e) {
                    System.gc();
                    // On running out of memory, the gap limit is cut to one less than the current
                    // gap, but never below 1.
                    max = Math.max(1, k - 1);
                    System.err.println(e);
                }
                time = System.currentTimeMillis() - time;
                // Only a slow rejected check shrinks the limit; an accepted check ends the search
                // for this candidate at once.
                if (disabledByAfter) {
                    if (time > LOOK_AHEAD_TIMEOUT) {
                        max = Math.max(1, k - 1);
                        break K;
                    }
                } else {
                    break K;
                }
            }
            // If every gap up to max was rejected, the candidate stays disabled by after.
            sug.setDisabledByAfter(disabledByAfter);
        }
        // Checks before followed directly by after. If the tokens allowed there include EMPTY,
        // inserting nothing is valid, and the EMPTY suggestion is enabled.
        temp.clear();
        temp.addAll(before);
        temp.addAll(after);
        Set<Token> tokens = suggest(elementName, temp, temp.size());
        if (tokens != null) {
            if (tokens.contains(EmptyToken.INSTANCE)) {
                map.get(EmptyToken.INSTANCE.getName()).enable();
            }
        }
    }

    /**
     * Sets the filter flag on every suggestion in the map, including ones other steps already
     * disabled, from the filter's verdict on parent and token name.
     */
    public void disableByFilter(String parent, Map<String, Suggestion> suggestion, XMLConstructionFilter filter) {
        for (Suggestion s : suggestion.values()) {
            s.setDisabledByFilter(!filter.accept(parent, s.getTokenName()));
        }
    }

    /**
     * Lets the anonymous visitor in enableByContainer work with a typed data argument. accept and
     * acceptChildren route through a DTDItemVisitorWraper that forwards each callback here.
     * Container items are not walked automatically, so a subclass must call acceptChildren itself
     * to recurse.
     */
    abstract class SimpleDTDItemAdapter<T> {
        private final DTDItemVisitorWraper wraper = new DTDItemVisitorWraper(this);

        public SimpleDTDItemAdapter() {
        }

        public final void accept(DTDItem item, T data) {
            item.accept(wraper, data);
        }

        public final void acceptChildren(DTDContainer container, T data) {
            container.acceptChildren(wraper, data);
        }

        public abstract void visit(DTDAny any, T data);

        public abstract void visit(DTDEmpty empty, T data);

        public abstract void visit(DTDName name, T data);

        public abstract void visit(DTDPCData pcdata, T data);

        public abstract void visit(DTDChoice choice, T data);

        public abstract void visit(DTDSequence sequence, T data);

        public abstract void visit(DTDMixed mixed, T data);
    }

    /**
     * Forwards each DTDItemVisitor callback to the matching adapter method, casting the data
     * without a check, and returns the data unchanged.
     */
    private final static class DTDItemVisitorWraper<T> implements DTDItemVisitor {
        private SimpleDTDItemAdapter<T> simple;

        public DTDItemVisitorWraper(SimpleDTDItemAdapter<T> simple) {
            this.simple = simple;
        }

        public Object visit(DTDAny any, Object data) {
            simple.visit(any, (T) data);
            return data;
        }

        public Object visit(DTDEmpty empty, Object data) {
            simple.visit(empty, (T) data);
            return data;
        }

        public Object visit(DTDName name, Object data) {
            simple.visit(name, (T) data);
            return data;
        }

        public Object visit(DTDPCData pcdata, Object data) {
            simple.visit(pcdata, (T) data);
            return data;
        }

        public Object visit(DTDChoice choice, Object data) {
            simple.visit(choice, (T) data);
            return data;
        }

        public Object visit(DTDSequence sequence, Object data) {
            simple.visit(sequence, (T) data);
            return data;
        }

        public Object visit(DTDMixed mixed, Object data) {
            simple.visit(mixed, (T) data);
            return data;
        }

    }
}
