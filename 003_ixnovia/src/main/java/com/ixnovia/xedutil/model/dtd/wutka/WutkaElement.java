/*
 * Converts one Wutka element declaration into an adapter holding its name, its attributes keyed by
 * name and its wrapped content model, all built eagerly in the constructor.
 */
package com.ixnovia.xedutil.model.dtd.wutka;

import com.ixnovia.xedutil.model.dtd.AttributeDeclaration;
import com.ixnovia.xedutil.model.dtd.DTDAttribute;
import com.ixnovia.xedutil.model.dtd.DTDElement;
import com.ixnovia.xedutil.model.dtd.DTDItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WutkaElement
	implements DTDElement
{
	private final String name;
	private final Map<String, DTDAttribute> attrs = new HashMap<String, DTDAttribute>();
	private final DTDItem content;
	
	public WutkaElement(final com.wutka.dtd.DTDElement elem) 
	{
		name = elem.getName();		
		final Collection<?> wattrs = elem.attributes.values();
		for (Object o : wattrs) {
			final com.wutka.dtd.DTDAttribute attr = (com.wutka.dtd.DTDAttribute)o;
			// Keyed by attribute name, so a repeated name keeps only the last attribute read; the
			// declaration kind is looked up by the Wutka constant's name.
			attrs.put(attr.getName(), 
				new WutkaAttr(attr.getName(), attr.getDefaultValue(), 
							AttributeDeclaration.valueOf(attr.getDecl().name), attr.getType()));
		}
		// createItem recurses through container children, so the whole nested content model is
		// converted here.
		content = WutkaItem.createItem(elem.getContent());
	}

	public Map<String, DTDAttribute> getAttributes()  { return attrs;  }
	public String getName()                           { return name;   }
	public DTDItem getContent()                       { return content; }
}
