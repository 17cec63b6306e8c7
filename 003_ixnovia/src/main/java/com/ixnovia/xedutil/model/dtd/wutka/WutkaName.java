/*
 * Wraps a Wutka reference to a named element, sending visitors to the name overload and exposing
 * the referenced name.
 */
package com.ixnovia.xedutil.model.dtd.wutka;

import com.ixnovia.xedutil.model.dtd.DTDItemVisitor;
import com.ixnovia.xedutil.model.dtd.DTDName;

public class WutkaName 
	extends WutkaItem 
	implements DTDName
{
	public WutkaName(final com.wutka.dtd.DTDName name) { super(name); }

	public Object accept(DTDItemVisitor visitor, Object data) { return visitor.visit(this, data); }

	/**
	 * Read from the wrapped Wutka item on each call, not stored.
	 */
	public String getValue()              { return ((com.wutka.dtd.DTDName)witem).getValue(); }
}
