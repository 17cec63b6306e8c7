/*
 * Keeps process-wide statistics in a static map from object name to a sorted map of that object's
 * entries: the type string, state strings, event counts as Long and phase totals as pairs of
 * longs. Every method that touches the maps is synchronized on the class, so get only runs under
 * that lock. An object's entries last until close removes them; a later call with the same name
 * starts a new entry map.
 */
package com.dorbevel.server.jms;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Statistics of the JMS objects, kept per object name: state values, event counts and, for each
 * phase (locked operation), its count and total time.
 */
final class JMSStats {
    /**
     * TreeMaps keep the names, and each name's entries, in sorted order for dump.
     */
    private static final Map s_nouns = new TreeMap();

    private JMSStats() {
    }

    /**
     * Creates the entry map on first use; every caller holds the class lock.
     */
    private static Map get(String name) {
        Map m = (Map) s_nouns.get(name);
        if (m == null) {
            m = new TreeMap();
            s_nouns.put(name, m);
        }
        return m;
    }

    static synchronized void noun(String name, String type) {
        get(name).put("type", type);
    }

    static synchronized void state(String name, String state, String val) {
        get(name).put(state, val);
    }

    static void state(String name, String state, int val) {
        state(name, state, String.valueOf(val));
    }

    /**
     * The first occurrence stores 1, and each later one adds 1.
     */
    static synchronized void event(String name, String event) {
        Map m = get(name);
        Long count = (Long) m.get(event);
        m.put(event, new Long(count == null ? 1 : count.longValue() + 1));
    }

    /** Starts a phase; returns the token to end it with. */
    static long phase(String name, String phase) {
        // The token is only the start time. Nothing is recorded until the matching end call, so a
        // phase that is never ended leaves no trace.
        return System.currentTimeMillis();
    }

    /** Ends a phase started with the given token. */
    static synchronized void phase(String name, String phase, long tok) {
        // Keeps a pair of calls and total milliseconds: a phase started at 1000 and ended at 1250
        // adds 1 call and 250 ms.
        Map m = get(name);
        long[] v = (long[]) m.get(phase);
        if (v == null) {
            v = new long[2];
            m.put(phase, v);
        }
        v[0]++;
        v[1] += System.currentTimeMillis() - tok;
    }

    static synchronized void close(String name) {
        s_nouns.remove(name);
    }

    /**
     * Output is each name on its own line, followed by one indented "key: value" line per entry,
     * with phases printed as, say, "3 calls, 40 ms".
     */
    static synchronized String dump() {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = s_nouns.entrySet().iterator(); i.hasNext();) {
            Map.Entry noun = (Map.Entry) i.next();
            sb.append(noun.getKey()).append('\n');
            for (Iterator j = ((Map) noun.getValue()).entrySet().iterator(); j.hasNext();) {
                Map.Entry e = (Map.Entry) j.next();
                Object v = e.getValue();
                sb.append("    ").append(e.getKey()).append(": ");
                if (v instanceof long[]) {
                    long[] p = (long[]) v;
                    sb.append(p[0]).append(" calls, ").append(p[1]).append(" ms");
                } else {
                    sb.append(v);
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
