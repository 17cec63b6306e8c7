package com.ixnovia.xedutil.model.dtd;

/**
 * Parsed character data item.
 */
public interface DTDPCData extends DTDItem
{

	//	no additional values

}
