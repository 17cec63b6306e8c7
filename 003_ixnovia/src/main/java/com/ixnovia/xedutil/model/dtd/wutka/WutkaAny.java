/*
 * Adapts a Wutka ANY content item to the DTDAny interface, sending visitors to the overload for
 * this type.
 */
package com.ixnovia.xedutil.model.dtd.wutka;

import com.ixnovia.xedutil.model.dtd.DTDAny;
import com.ixnovia.xedutil.model.dtd.DTDItemVisitor;

public class WutkaAny 
	extends WutkaItem 
	implements DTDAny
{
	public WutkaAny(final com.wutka.dtd.DTDAny any) { super(any); }

	public Object accept(DTDItemVisitor visitor, Object data) { return visitor.visit(this, data); }
}
