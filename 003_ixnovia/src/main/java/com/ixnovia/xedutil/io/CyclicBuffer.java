/*
 * Keeps the last maxSize added elements in a fixed-capacity list that overwrites its oldest slot
 * once full, and exposes them oldest first through the Collection API. A running count of adds
 * decides where the next element goes and, once it passes maxSize, which slot holds the oldest
 * element; iterator and both toArray methods start reading from that slot. addAll and every
 * removal method throw UnsupportedOperationException.
 */
package com.ixnovia.xedutil.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * 
 * CyclicBuffer is simple circular buffer implementation which follows
 * collection API. This is usefull whenever you want hold last entries into
 * collection.
 * 
 * <p>
 * In case when you want to use this collection to keep some log messages in
 * your application then you simply create new CyclicBuffer with size
 * 
 * <pre>
 *   
 *     Collection log = new CyclicBuffer (10);
 *     
 *     log.add(&quot;logEntry1&quot;);
 *     log.add(&quot;logEntry2&quot;); 
 *    
 * </pre>
 * 
 * 
 */
public class CyclicBuffer<T> implements Collection<T> {
    /**
     * Slots are in write order, not age order: after the first wrap, the oldest element sits at
     * counter % maxSize.
     */
    final ArrayList<T> list;

    final int maxSize;

    /**
     * Counts every add since construction or clear and can exceed maxSize. For example, with
     * maxSize 3, adding a, b, c, d, e leaves list [d, e, c] and counter 5; the oldest element is
     * at 5 % 3 = 2, so reading yields c, d, e.
     */
    int counter = 0;

    /**
     * maxSize must be positive: with zero, the first add computes counter % 0 and throws
     * ArithmeticException, and a negative value fails in the ArrayList constructor.
     */
    public CyclicBuffer(int maxSize) {
        list = new ArrayList<T>(maxSize);
        this.maxSize = maxSize;
    }

    public int size() {
        return counter < maxSize ? list.size() : maxSize;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public boolean contains(Object o) {
        return list.contains(o);
    }

    public Iterator<T> iterator() {
        // Up to exactly maxSize adds the list is already in age order, because the oldest slot is
        // then 0.
        return counter <= maxSize ? new FirstCycleIterator() : new NextCycleIterator();
    }

    public Object[] toArray() {
        Object[] array = list.toArray();
        if (counter <= maxSize) {
            return array;
        }
        // Copies from beginIndex to the end first, then the wrapped part; with the example above,
        // [d, e, c] and beginIndex 2 give [c, d, e].
        Object[] rotated = new Object[array.length];
        int beginIndex = counter % maxSize;
        System.arraycopy(array, beginIndex, rotated, 0, maxSize - beginIndex);
        System.arraycopy(array, 0, rotated, maxSize - beginIndex, beginIndex);
        return rotated;
    }

    public <C> C[] toArray(C[] a) {
        C[] array = list.toArray(a);
        if (counter <= maxSize) {
            return array;
        }
        ArrayList<T> rotated = new ArrayList<T>(list);
        int beginIndex = counter % maxSize;
        // Rotating left by beginIndex gives the same order as toArray().
        Collections.rotate(rotated, -beginIndex);
        return rotated.toArray(a);
    }

    public boolean add(T o) {
        if (counter < maxSize) {
            list.add(o);
        }
        else {
            int index = counter % maxSize;
            list.set(index, o);
        }
        counter++;
        return true;
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(Collection<?> c) {
        return list.containsAll(c);
    }

    public boolean addAll(Collection<? extends T> c) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        list.clear();
        counter = 0;
    }

    class FirstCycleIterator implements Iterator<T> {

        /**
         * Fail-fast like any ArrayList iterator: an add during iteration in the first cycle grows
         * the list and makes the next call to next throw ConcurrentModificationException.
         */
        private final Iterator<T> deleg = list.iterator();

        public T next() {
            return deleg.next();
        }

        public boolean hasNext() {
            return deleg.hasNext();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    class NextCycleIterator implements Iterator<T> {

        /**
         * The start slot is fixed when the iterator is created; exactly maxSize elements follow,
         * read from beginIndex onward, modulo maxSize.
         */
        int beginIndex = counter % maxSize;

        int iterCounter = 0;

        public boolean hasNext() {
            return iterCounter < maxSize;
        }

        public T next() {
            if (!hasNext())
                throw new NoSuchElementException();

            int index = (beginIndex + iterCounter + maxSize) % maxSize;
            iterCounter ++;
            return list.get(index);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

}
