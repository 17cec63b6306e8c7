/*
 * Adapts a plain Iterator of slots to SlotIterator. close does nothing because there is nothing to
 * release, and every other call goes to the wrapped iterator.
 */
package com.ixnovia.xedutil.slot;

import java.util.Iterator;

public class DelegatingSlotIterator implements SlotIterator {
    private final Iterator<MementoSlot> deleg;

    public DelegatingSlotIterator(Iterator<MementoSlot> deleg) {
        this.deleg = deleg;
    }

    public void close() {
    }

    public boolean hasNext() {
        return deleg.hasNext();
    }

    public MementoSlot next() {
        return deleg.next();
    }

    public void remove() {
        deleg.remove();
    }
}
