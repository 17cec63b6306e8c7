/*
 * Declares how slots are created, stored, looked up by id or by matching properties, iterated in
 * either order, counted and cleared. Each storage operation can fail with
 * CannotAccessSlotException.
 */
package com.ixnovia.xedutil.slot;

import java.util.Properties;

public interface MementoSlotManager {
	/**
	 * Abstract base for storage failures that carries the id of the slot involved. The constructor
	 * taking only a cause leaves that id null, so getSlotId may return null.
	 */
	public abstract static class CannotAccessSlotException extends Exception {
		private static final long serialVersionUID = 1L;
		private final String slotId;

		protected CannotAccessSlotException(final Throwable cause) {
			super(cause);
			slotId=null;
		}

		protected CannotAccessSlotException(String slotId) {
			this.slotId = slotId;
		}

		protected CannotAccessSlotException(String slotId, String message) {
			super(message);
			this.slotId = slotId;
		}

		protected CannotAccessSlotException(String slotId, String message,
				Throwable cause) {
			super(message, cause);
			this.slotId = slotId;
		}

		protected CannotAccessSlotException(String slotId, Throwable cause) {
			super(cause);
			this.slotId = slotId;
		}

		public String getSlotId() {
			return slotId;
		}
	
	}
	
	MementoSlot createSlot(String id, Properties props);
	
	MementoSlot createSlot(Properties props);
	
	void addSlot(MementoSlot slot) throws CannotAccessSlotException;
	
	void removeSlot(String slotId) throws CannotAccessSlotException;
	
	SlotIterator getSlots(Properties props, boolean reverse) throws CannotAccessSlotException;
	
	SlotIterator getAllSlots(boolean reverse) throws CannotAccessSlotException;
	
	MementoSlot getSlot(String id) throws CannotAccessSlotException;
	
	boolean exists(String id) throws CannotAccessSlotException;
	
	void clear() throws CannotAccessSlotException;
	
	long getSlotsCount() throws CannotAccessSlotException;
}
