package com.ixnovia.xedutil.model.dtd;

/**
 * Sequence group whose items must appear in order.
 */
public interface DTDSequence extends DTDContainer
{
	// no added values
}
