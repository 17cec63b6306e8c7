/*
 * Wraps a Wutka EMPTY content item; accept sends visitors to the overload chosen for this type.
 */
package com.ixnovia.xedutil.model.dtd.wutka;

import com.ixnovia.xedutil.model.dtd.DTDEmpty;
import com.ixnovia.xedutil.model.dtd.DTDItemVisitor;

public class WutkaEmpty 
	extends WutkaItem 
	implements DTDEmpty
{
	public WutkaEmpty(final com.wutka.dtd.DTDEmpty empty) { super(empty); }

	public Object accept(DTDItemVisitor visitor, Object data) { return visitor.visit(this, data); }
}
