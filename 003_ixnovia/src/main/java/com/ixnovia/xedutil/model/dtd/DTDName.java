/*
 * Content-model item naming a child element; getValue becomes that child's token name.
 */
package com.ixnovia.xedutil.model.dtd;

public interface DTDName extends DTDItem
{

	String getValue();


}
