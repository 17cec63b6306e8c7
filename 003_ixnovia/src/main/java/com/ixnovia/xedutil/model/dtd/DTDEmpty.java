package com.ixnovia.xedutil.model.dtd;

/**
 * EMPTY content model.
 */
public interface DTDEmpty extends DTDItem
{

//	empty element has no details

}
