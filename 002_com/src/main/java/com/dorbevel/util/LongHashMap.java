/*
 * Maps primitive long keys to objects with separate chaining: a key's bucket is its low 31 bits
 * modulo the bucket count, and each bucket holds a singly linked chain of LongLinkedEntry nodes,
 * with new keys pushed at the head. The Object-keyed get, put and remove unwrap a Number and
 * delegate to the long versions. When entries outnumber buckets, put rehashes to twice the entry
 * count. The entry set is a live view whose iterator walks buckets in index order and can unlink
 * nodes, updating the shared array and size counter.
 */
package com.dorbevel.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class LongHashMap
        extends AbstractMap
        implements Serializable
{
    /**
     * Bucket array; a slot is null when empty, otherwise the head of a chain joined through next.
     */
    private LongLinkedEntry[] entries;
    private int size;
    private final float loadFactor = 2.0F;

    /**
     * Cursor over all entries: pos is the current bucket index, entry is the node next() hands
     * out, and previousEntry is the node the cursor stood on before its last advance.
     */
    public class LongHashMapEntrySetIterator
            implements Iterator
    {
        private int pos;
        private LongLinkedEntry previousEntry;
        private LongLinkedEntry entry;

        /**
         * If bucket 0 is empty, getNextEntry scans forward to the first filled bucket, or leaves
         * entry null for an empty map.
         */
        public LongHashMapEntrySetIterator()
        {
            if (LongHashMap.this.entries[0] != null)
                this.entry = LongHashMap.this.entries[0];
            else
                getNextEntry();
        }

        public Object next()
        {
            if (this.entry == null)
            {
                throw new NoSuchElementException();
            }
            LongLinkedEntry tmp = this.entry;
            getNextEntry();
            return tmp;
        }

        /**
         * Unlinks the node under the cursor (entry) and lowers the map's size; throws once the
         * cursor is past the end.
         */
        public void remove() {
            if (this.entry == null) {
                throw new NoSuchElementException();
            }
            LongHashMap.this.size -= 1;
            // When previousEntry links straight to entry they share a chain, so entry is spliced
            // out; stepping the cursor back to previousEntry lets getNextEntry move on to the
            // spliced-in successor.
            if ((this.previousEntry != null) && (this.previousEntry.next == this.entry)) {
                this.previousEntry.next = this.entry.next;
                this.entry = this.previousEntry;
                getNextEntry();
            } else {
                // The bucket head is replaced by the entry chained behind it.
                LongHashMap.this.entries[this.pos] = this.entry.next;
                // getNextEntry starts from the unlinked node, whose next still points at the new
                // head, or scans onward; previousEntry is then cleared because that node is no
                // longer in any chain.
                getNextEntry();
                this.previousEntry = null;
            }
        }

        public boolean hasNext() { return this.entry != null; }

        /**
         * Follows the current chain if it continues; otherwise increments pos past the current
         * bucket until a filled one is found, setting entry null once pos reaches the array
         * length.
         */
        private void getNextEntry() {
            this.previousEntry = this.entry;
            if ((this.entry != null) && (this.entry.next != null)) {
                this.entry = this.entry.next; return;
            }

            do { this.pos += 1; if (this.pos >= LongHashMap.this.entries.length) {
                    this.entry = null;
                    return;
                } 
            }
            while (LongHashMap.this.entries[this.pos] == null);

            this.entry = LongHashMap.this.entries[this.pos];
        }
    }

    /**
     * Entry-set view backed by the map: size reads the map's counter, and each iterator() opens a
     * fresh cursor over the current buckets.
     */
    public static class LongHashMapEntrySet extends AbstractSet
    {
        private final LongHashMap map;

        public LongHashMapEntrySet(LongHashMap map)
        {
            this.map = map;
        }

        public Iterator iterator()
        {
            return this.map.new LongHashMapEntrySetIterator();
        }

        public int size()
        {
            return this.map.size;
        }
    }

    public LongHashMap()
    {
        this.entries = new LongLinkedEntry[100];
    }

    /**
     * initialSize must be positive: zero makes each key lookup divide by zero in the bucket
     * calculation, and a negative value throws when the array is created.
     */
    public LongHashMap(int initialSize) {
        this.entries = new LongLinkedEntry[initialSize];
    }

    public Set entrySet()
    {
        return new LongHashMapEntrySet(this);
    }

    /**
     * A key that is not a Number gives null instead of a ClassCastException; a null key still
     * throws NullPointerException from longValue.
     */
    public Object get(Object key)
    {
        try {
            return get(((Number)key).longValue());
        }
        catch (ClassCastException ex) {
        }
        return null;
    }

    public Object get(long key)
    {
        // Bucket index: keep the low 32 bits, clear the sign bit, take the remainder. With 100
        // buckets, key 4294967397 truncates to 101 and lands in bucket 1, and key -1 becomes
        // 2147483647 and lands in bucket 47. Keys differing only in bits 31 and up share a bucket.
        int pos = ((int)key & 2147483647) % this.entries.length;
        for (LongLinkedEntry entry = this.entries[pos]; entry != null; entry = entry.next) {
            if (entry.key == key)
                return entry.value;
        }
        return null;
    }

    /**
     * Unlike get and remove, a key that is not a Number throws ClassCastException here.
     */
    public Object put(Object key, Object value)
    {
        return put(((Number)key).longValue(), value);
    }

    public Object put(long key, Object value)
    {
        int pos = ((int)key & 2147483647) % this.entries.length;
        LongLinkedEntry entry = this.entries[pos];
        if (entry != null) {
            do {
                // An existing key keeps its node and the count; only the value is swapped and the
                // old one returned.
                if (entry.key == key) {
                    Object o = entry.value;
                    entry.value = value;
                    return o;
                }
            }
            while ((entry = entry.next) != null);
            // The search loop leaves entry null, so it is reset to the head and the new node is
            // pushed in front of the whole chain.
            entry = this.entries[pos];
        }
        this.size += 1;
        this.entries[pos] = new LongLinkedEntry(key, value, entry);

        // Grows once entries outnumber buckets: with 100 buckets, the 101st distinct key triggers
        // setHashSize(202).
        if (this.size > this.entries.length) {
            setHashSize((int)(this.size * 2.0F));
        }
        return null;
    }

    public Object remove(Object key)
    {
        try {
            return remove(((Number)key).longValue()); } catch (ClassCastException ex) {
        }
        return null;
    }

    /**
     * Walks the chain keeping the predecessor, so a match can be unlinked, or the bucket head
     * replaced when the match is first; returns the removed value, or null if the key is absent.
     */
    public Object remove(long key)
    {
        int pos = ((int)key & 2147483647) % this.entries.length;

        if (this.entries[pos] != null) {
            LongLinkedEntry previousEntry = null;
            LongLinkedEntry entry = this.entries[pos];
            do {
                if (entry.key == key) {
                    this.size -= 1;
                    if (previousEntry != null)
                        previousEntry.next = entry.next;
                    else {
                        this.entries[pos] = entry.next;
                    }

                    return entry.value;
                }
                previousEntry = entry;
                entry = entry.next;
            }
            while (entry != null);
        }

        return null;
    }

    public int size()
    {
        return this.size;
    }

    /**
     * Rehashes into a new array of the given length, growing or shrinking; existing nodes are
     * moved and pushed onto the new chains, so nodes sharing a bucket may come out in reversed
     * order.
     */
    public void setHashSize(int length)
    {
        if (length == this.entries.length) {
            return;
        }
        if (length < 1) {
            throw new IllegalArgumentException("Invalid length");
        }
        LongLinkedEntry[] entries = this.entries;
        LongLinkedEntry[] newEntries = new LongLinkedEntry[length];
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null)
            {
                LongLinkedEntry next = entries[i];
                while (next != null) {
                    LongLinkedEntry entry = next;
                    next = entry.next;
                    int pos = ((int)entry.key & 2147483647) % length;
                    entry.next = newEntries[pos];
                    newEntries[pos] = entry;
                }
            }

        }

        this.entries = newEntries;
    }

    /**
     * Returns the map's own bucket array, not a copy; writes through it bypass the size counter.
     */
    public LongLinkedEntry[] getEntries()
    {
        return this.entries;
    }
}
