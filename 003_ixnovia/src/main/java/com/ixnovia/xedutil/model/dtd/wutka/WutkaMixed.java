/*
 * Wraps a Wutka mixed-content group; the container constructor converts its children, and visitors
 * reach the mixed overload.
 */
package com.ixnovia.xedutil.model.dtd.wutka;

import com.ixnovia.xedutil.model.dtd.DTDItemVisitor;
import com.ixnovia.xedutil.model.dtd.DTDMixed;

public class WutkaMixed 
	extends WutkaContainer 
	implements DTDMixed
{
	public WutkaMixed(final com.wutka.dtd.DTDMixed aMixed) { super(aMixed); }

	public Object accept(DTDItemVisitor visitor, Object data) { return visitor.visit(this, data); }
}
