package com.ixnovia.xedutil.model.dtd;

/**
 * Mixed content group, treated as a choice when the grammar is built.
 */
public interface DTDMixed extends DTDContainer
{

//		no added values	 

}
