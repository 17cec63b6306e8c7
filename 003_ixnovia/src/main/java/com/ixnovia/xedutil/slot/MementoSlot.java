package com.ixnovia.xedutil.slot;

import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

/**
 * A stored memento identified by id, with a set of properties describing it.
 */
public interface MementoSlot {
	String getId();

	Properties getProperties();

	/** Loads object from backing store according to id */
	Serializable loadObject() throws IOException;
	
	void storeObject(Serializable obj) throws IOException;
}
