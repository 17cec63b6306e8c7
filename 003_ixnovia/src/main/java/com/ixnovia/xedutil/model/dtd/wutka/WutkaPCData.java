/*
 * Wraps a Wutka PCDATA content item; accept sends visitors to the overload chosen for this type.
 */
package com.ixnovia.xedutil.model.dtd.wutka;

import com.ixnovia.xedutil.model.dtd.DTDItemVisitor;
import com.ixnovia.xedutil.model.dtd.DTDPCData;

public class WutkaPCData
	extends WutkaItem
	implements DTDPCData
{

	public WutkaPCData(final com.wutka.dtd.DTDPCData data) { super(data); }

	public Object accept(DTDItemVisitor visitor, Object data) { return visitor.visit(this, data); }
}
