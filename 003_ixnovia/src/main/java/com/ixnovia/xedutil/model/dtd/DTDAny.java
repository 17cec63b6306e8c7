package com.ixnovia.xedutil.model.dtd;

/**
 * ANY content model.
 */
public interface DTDAny extends DTDItem
{
// any has no details at this time
}
