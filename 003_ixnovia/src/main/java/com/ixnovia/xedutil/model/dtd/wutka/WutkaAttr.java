/*
 * Holds one attribute of a DTD element as plain values: its name, its default value, its
 * declaration kind and, for enumerated types only, the allowed options.
 */
package com.ixnovia.xedutil.model.dtd.wutka;

import com.ixnovia.xedutil.model.dtd.AttributeDeclaration;
import com.ixnovia.xedutil.model.dtd.DTDAttribute;
import com.wutka.dtd.DTDEnumeration;

public class WutkaAttr
	implements DTDAttribute
{
	private final String name;
	private final String defaultValue;
	private final AttributeDeclaration decl;
	private final String[] opts;

	public WutkaAttr(final String aname, final String dflt, final AttributeDeclaration aDecl, final Object type) 
	{
		name = aname;
		defaultValue = dflt;
		decl = aDecl;
		// Only an enumerated type produces options; any other type object, including null, leaves
		// an empty array rather than null.
		if (type instanceof DTDEnumeration) {
			final DTDEnumeration attrEnum = (DTDEnumeration)type;
			opts = attrEnum.getItems();
		} else
			opts = new String[0];
	}

	public String getName()                           { return name;         }
	public String getDefaultValue()                   { return defaultValue; }
	public AttributeDeclaration getDeclaration()      { return decl;         }
	public String[] getOptions()                      { return opts;         }
}
