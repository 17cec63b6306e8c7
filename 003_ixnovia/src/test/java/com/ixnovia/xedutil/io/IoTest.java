/*
 * Tests small I/O helpers: a fixed-size buffer that keeps the newest entries, stream copying, DOM
 * serialization with escaping, and nested timing samples in TimeStat.
 */
package com.ixnovia.xedutil.io;

import static org.junit.Assert.*;

import com.ixnovia.xedutil.time.TimeStat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class IoTest {

    @Test
    public void cyclicBufferKeepsLastEntriesInOrder() {
        // Capacity 3 with five adds: a and b are dropped, and both iteration and toArray run
        // oldest first.
        CyclicBuffer<String> log = new CyclicBuffer<String>(3);
        for (String s : "a b c d e".split(" ")) {
            log.add(s);
        }
        assertEquals(3, log.size());
        assertEquals(Arrays.asList("c", "d", "e"), new ArrayList<String>(log));
        assertArrayEquals(new Object[] {"c", "d", "e"}, log.toArray());
    }

    @Test
    public void copiesStreamsAndStoresDocuments() throws Exception {
        byte[] data = new byte[1000];
        Arrays.fill(data, (byte) 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole 1000-byte input must arrive unchanged.
        new StreamCopier(64).copy(new ByteArrayInputStream(data), out, true);
        assertArrayEquals(data, out.toByteArray());

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("a")).appendChild(doc.createTextNode("x<y"));
        StringWriter w = new StringWriter();
        XMLUtils.storeDocument(doc, w);
        // endsWith leaves room for any XML declaration written first; the '<' in the text must
        // appear as &lt;.
        assertTrue(w.toString(), w.toString().endsWith("<a>x&lt;y</a>"));
    }

    @Test
    public void timeStatCountsNestedSamples() {
        TimeStat ts = TimeStat.enter();
        assertSame(ts, TimeStat.get());
        ts.start("outer");
        ts.start("inner");
        // end closes the most recently started sample and returns it.
        assertEquals("inner", ts.end().getId());
        ts.start("inner");
        ts.end();
        TimeStat.Entry outer = ts.end();
        assertEquals("outer", outer.getId());
        assertEquals(2, ts.getCount("inner"));
        // An id that was never sampled reports -1, not 0.
        assertEquals(-1, ts.getCount("none"));
        assertTrue(ts.getMin("inner") <= ts.getMax("inner"));
        // Both inner samples ran inside outer, so their total cannot exceed outer's delta.
        assertTrue(ts.getTotal("inner") <= outer.getDelta());
        assertTrue(ts.toString().contains("inner:Count:2"));
        assertSame(ts, TimeStat.leave());
    }
}
