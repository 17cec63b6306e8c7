/*
 * A declared DTD element: its name, attributes by string key, and one content item.
 */
package com.ixnovia.xedutil.model.dtd;

import java.util.Map;

public interface DTDElement
{

	String getName();


	Map<String, DTDAttribute> getAttributes();


	DTDItem getContent();


}
