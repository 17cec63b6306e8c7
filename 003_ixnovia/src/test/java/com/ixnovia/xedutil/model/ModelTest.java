/*
 * Tests which elements may stand at a position inside a parent. These suggestions come from a DTD
 * through DTDIntrospector, and directly from an automaton built over a hand-made grammar. It also
 * covers the related-schema annotation that records schema locations in a document. Suggestions
 * are compared as sorted names, with disabled ones left out.
 */
package com.ixnovia.xedutil.model;

import static org.junit.Assert.*;

import com.ixnovia.ndfa.AnyToken;
import com.ixnovia.ndfa.Cardinality;
import com.ixnovia.ndfa.NDFATable;
import com.ixnovia.ndfa.NDFATableBuilder;
import com.ixnovia.ndfa.Token;
import com.ixnovia.ndfa.TokenInspector;
import com.ixnovia.ndfa.impl.SequenceImpl;
import com.ixnovia.ndfa.impl.TerminalImpl;
import com.ixnovia.ndfa.impl.TokenImpl;
import com.ixnovia.xedutil.model.dtd.wutka.WutkaSchemaModel;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class ModelTest {

    /**
     * book needs a title, one or more chapters and an optional appendix; chapter mixes text with
     * empty note elements; appendix takes anything.
     */
    private static final String DTD = "<!ELEMENT book (title, chapter+, appendix?)>\n<!ELEMENT title (#PCDATA)>\n"
        + "<!ELEMENT chapter (#PCDATA | note)*>\n<!ELEMENT note EMPTY>\n<!ELEMENT appendix ANY>\n";

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<Token> tokens(String... names) {
        List<Token> list = new ArrayList<Token>();
        for (String n : names) {
            list.add(n.equals("*") ? AnyToken.INSTANCE : new TokenImpl(n));
        }
        return list;
    }

    /**
     * Drops disabled suggestions and sorts the names, so assertions do not depend on set order.
     */
    private static List<String> enabled(Set<Suggestion> suggestions) {
        List<String> names = new ArrayList<String>();
        for (Suggestion s : suggestions) {
            if (!s.isDisabled()) {
                names.add(s.getTokenName());
            }
        }
        Collections.sort(names);
        return names;
    }

    private DTDIntrospector introspector() throws Exception {
        WutkaSchemaModel model = new WutkaSchemaModel(new ByteArrayInputStream(DTD.getBytes(StandardCharsets.UTF_8)), "book");
        return new DTDIntrospector(model, null);
    }

    @Test
    public void dtdSuggestsWhatAnEditorMayInsert() throws Exception {
        Document doc = parse("<book><title>T</title><chapter>c</chapter></book>");
        // After title and chapter, index 2 allows another chapter, the optional appendix or ending
        // here (#EMPTY); title may not come again.
        assertEquals(Arrays.asList("#EMPTY", "appendix", "chapter"),
            enabled(introspector().getAvailableElements(doc.getDocumentElement(), 2, doc.getDocumentElement(), 2, null)));
    }

    @Test
    public void suggestionsFollowBeforeContentAndAfter() throws Exception {
        DTDIntrospector in = introspector();
        // With nothing before or after, a book must start with title.
        assertEquals(Arrays.asList("title"), enabled(in.getAvailableElements("book", tokens(), null, tokens())));
        // Between title and appendix only chapter fits, since at least one is required.
        assertEquals(Arrays.asList("chapter"), enabled(in.getAvailableElements("book", tokens("title"), null, tokens("appendix"))));
        // A chapter with no title before it is no valid prefix, so nothing is enabled.
        assertEquals(Arrays.asList(), enabled(in.getAvailableElements("book", tokens("chapter"), null, tokens())));
        // With note given as content, still only chapter is offered: it must follow title, and its
        // model takes note.
        assertEquals(Arrays.asList("chapter"), enabled(in.getAvailableElements("book", tokens("title"), tokens("note"), tokens())));
        // Inside chapter after text, more text, a note or the end may follow.
        assertEquals(Arrays.asList("#EMPTY", "#PCDATA", "note"), enabled(in.getAvailableElements("chapter", tokens("#PCDATA"), null, tokens())));
        assertEquals(Arrays.asList("#EMPTY"), enabled(in.getAvailableElements("note", tokens(), null, tokens())));
    }

    @Test
    public void automatonRules() {
        // Grammar: one 'a' followed by one or more 'b'.
        SequenceImpl seq = new SequenceImpl(Cardinality.ONE);
        seq.addItem(new TerminalImpl(Cardinality.ONE, new TokenImpl("a")));
        seq.addItem(new TerminalImpl(Cardinality.ONE_OR_MORE, new TokenImpl("b")));
        NDFATable table = new NDFATableBuilder(seq).build();
        assertEquals(set("a"), new TokenInspector(table, tokens()).suggest(0));
        assertEquals(set("b"), new TokenInspector(table, tokens("a")).suggest(1));
        // After a, b, b the grammar may end or take another b.
        assertEquals(set("b", "#EMPTY"), new TokenInspector(table, tokens("a", "b", "b")).suggest(3));
        assertEquals(set("b"), new TokenInspector(table, tokens("a", "b")).suggest(1));
        // A leading b breaks the grammar, so the result is null rather than an empty set.
        assertNull(new TokenInspector(table, tokens("b")).suggest(1));
        // Two wildcard tokens stand in for a and b, so the position after them behaves like 'a b'.
        assertEquals(set("b", "#EMPTY"), new TokenInspector(table, tokens("*", "*")).suggest(2));
        // A wildcard repeated zero or more times: after two tokens, anything (#ANY) or the end may
        // follow.
        NDFATable any = new NDFATableBuilder(new TerminalImpl(Cardinality.ZERO_OR_MORE, AnyToken.INSTANCE)).build();
        assertEquals(set("#ANY", "#EMPTY"), new TokenInspector(any, tokens("x", "y")).suggest(2));
    }

    private static Set<Token> set(String... names) {
        return new HashSet<Token>(tokens(names));
    }

    @Test
    public void relatedSchemaInstructions() throws Exception {
        Document doc = parse("<schema/>");
        // Relative locations added later resolve against this base, as the parts/a.xsd check
        // shows.
        RelatedSchemaAnnotation.install(new URL("file:/data/schemas/main.xsd"), doc);
        RelatedSchemaAnnotation annot = RelatedSchemaAnnotation.get(doc.getDocumentElement());
        annot.addSchema("urn:a", "parts/a.xsd");
        annot.addSchema("urn:b", new URL("http://example.org/b.xsd"));
        // Namespaces come back in the order added.
        assertArrayEquals(new String[] {"urn:a", "urn:b"}, annot.getSchemas());
        assertEquals("file:/data/schemas/parts/a.xsd", annot.getURL("urn:a"));
        assertEquals("http://example.org/b.xsd", annot.getURL("urn:b"));
        annot.removeSchema("urn:a");
        assertArrayEquals(new String[] {"urn:b"}, annot.getSchemas());
        assertNull(annot.getURL("urn:a"));
    }
}
