/*
 * Wraps a Wutka choice group; the container constructor converts its children, and visitors reach
 * the choice-specific overload.
 */
package com.ixnovia.xedutil.model.dtd.wutka;

import com.ixnovia.xedutil.model.dtd.DTDChoice;
import com.ixnovia.xedutil.model.dtd.DTDItemVisitor;

public class WutkaChoice 
	extends WutkaContainer 
	implements DTDChoice
{
	public WutkaChoice(final com.wutka.dtd.DTDChoice choice) { super(choice); }

	public Object accept(DTDItemVisitor visitor, Object data) { return visitor.visit(this, data); }
}
