/*
 * Presents two slot managers as one: creating, adding, removing and clearing touch only the
 * master, while reads consult both sides. Lookups try the master first, listings chain the
 * master's slots before the slave's, and counts add both sides, so an id held by both is listed
 * and counted twice.
 */
package com.ixnovia.xedutil.slot;

import java.util.Properties;

public class CompositeSlotManager implements MementoSlotManager {
    private final MementoSlotManager master;
    private final MementoSlotManager slave;

    public CompositeSlotManager(MementoSlotManager master, MementoSlotManager slave) {
        this.master = master;
        this.slave = slave;
    }

    public MementoSlotManager getMaster() {
        return master;
    }

    public MementoSlotManager getSlave() {
        return slave;
    }

    public MementoSlot createSlot(String id, Properties properties) {
        return master.createSlot(id, properties);
    }

    public MementoSlot createSlot(Properties properties) {
        return master.createSlot(properties);
    }

    public void addSlot(MementoSlot slot) throws CannotAccessSlotException {
        master.addSlot(slot);
    }

    /**
     * A slot held only by the slave is left in place, because removal never reaches the slave.
     */
    public void removeSlot(String slotId) throws CannotAccessSlotException {
        if (master.exists(slotId))
            master.removeSlot(slotId);
    }

    /**
     * Both sides are queried before joining, so both listings stay open until the combined
     * iterator is drained or closed.
     */
    public SlotIterator getSlots(Properties properties, boolean preload) throws CannotAccessSlotException {
        return concat(master.getSlots(properties, preload), slave.getSlots(properties, preload));
    }
    
    private SlotIterator concat(final SlotIterator slots1, final SlotIterator slots2) {
        return CompositeIter.create(slots1, slots2);
    }

    public SlotIterator getAllSlots(boolean preload) throws CannotAccessSlotException {
        return concat(master.getAllSlots(preload), slave.getAllSlots(preload));
    }

    /**
     * The master wins when both hold the id. If neither does, the slave's answer is returned.
     */
    public MementoSlot getSlot(String slotId) throws CannotAccessSlotException {
        if (master.exists(slotId))
            return master.getSlot(slotId);
        else
            return slave.getSlot(slotId);
    }

    public boolean exists(String slotId) throws CannotAccessSlotException {
        return master.exists(slotId) || slave.exists(slotId);
    }

    public void clear() throws CannotAccessSlotException {
        master.clear();
    }

    public long getSlotsCount() throws CannotAccessSlotException {
        return master.getSlotsCount() + slave.getSlotsCount();
    }
    
    /**
     * Walks iter1 to its end, then iter2. Only create builds it, and only when both have at least
     * one slot, which lets hasNext answer true while current is iter1 without asking it.
     */
    static class CompositeIter implements SlotIterator {
        private final SlotIterator iter1;
        private final SlotIterator iter2;
        private SlotIterator current;
        
        public CompositeIter(SlotIterator iter1, SlotIterator iter2) {
            this.iter1 = iter1;
            this.iter2 = iter2;
            this.current = iter1;
        }

        public boolean hasNext() {
            if (current == iter1)
                return true;
            else
                return current.hasNext();
        }

        public MementoSlot next() {
            final MementoSlot next = current.next();
            // Moving to iter2 right after iter1's last slot keeps current equal to iter1 only
            // while iter1 has more, the condition hasNext relies on.
            if (current == iter1 && !current.hasNext())
                current = iter2;
            return next;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * iter2 is closed even when closing iter1 throws; an exception from iter2 would then
         * replace the first one.
         */
        public void close() {
            try {
                iter1.close();
            } finally {
                // XXX: if the first one raises an exception, should we catch it?
                iter2.close();
            }
        }
        
        /**
         * Avoids wrapping when a side is empty by closing that side at once and returning the
         * other unchanged. Example: the master yields nothing and the slave yields two slots, so
         * the slave's iterator is returned directly. If both are empty, iter1 is closed and the
         * empty iter2 is returned.
         */
        static SlotIterator create(SlotIterator iter1, SlotIterator iter2) {
            if (!iter1.hasNext()) {
                iter1.close();
                return iter2;
            }
            if (!iter2.hasNext()) {
                iter2.close();
                return iter1;
            }

            return new CompositeIter(iter1, iter2);
        }
    }
}
