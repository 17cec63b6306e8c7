/*
 * Base for content groups with child items; each Wutka child is converted to its adapter at
 * construction, and visitors can then walk the children in order.
 */
package com.ixnovia.xedutil.model.dtd.wutka;

import com.ixnovia.xedutil.model.dtd.DTDContainer;
import com.ixnovia.xedutil.model.dtd.DTDItem;
import com.ixnovia.xedutil.model.dtd.DTDItemVisitor;

import java.util.ArrayList;
import java.util.List;

public abstract class WutkaContainer 
	extends WutkaItem
	implements DTDContainer 
{
	private final List<DTDItem> items = new ArrayList<DTDItem>();

	public WutkaContainer(final com.wutka.dtd.DTDContainer wcont) {
		super(wcont);
		for (final com.wutka.dtd.DTDItem item : wcont.getItems()) {
			items.add(WutkaItem.createItem(item));
		}
	}

	/**
	 * Returns the internal list itself, so a caller's changes alter this group.
	 */
	public List<DTDItem> getItems()           { return items;  }

	public Object acceptChildren(final DTDItemVisitor visitor, Object data) 
	{
		for (final DTDItem item : getItems()) {
			// Each child receives the previous child's result, and an empty group returns data
			// unchanged.
			data = item.accept(visitor, data);
		}
		return data;
	}
}
