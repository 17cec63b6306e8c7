/*
 * Wraps a Wutka sequence group; the container constructor converts its children, and visitors
 * reach the sequence-specific overload.
 */
package com.ixnovia.xedutil.model.dtd.wutka;

import com.ixnovia.xedutil.model.dtd.DTDItemVisitor;
import com.ixnovia.xedutil.model.dtd.DTDSequence;

public class WutkaSequence 
	extends WutkaContainer 
	implements DTDSequence
{
	public WutkaSequence(final com.wutka.dtd.DTDSequence sequence) { super(sequence); }

	public Object accept(DTDItemVisitor visitor, Object data) { return visitor.visit(this, data); }
}
