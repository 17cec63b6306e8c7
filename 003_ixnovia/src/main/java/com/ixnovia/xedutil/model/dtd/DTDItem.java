/*
 * Content-model node with a cardinality; accept dispatches it to a DTDItemVisitor with data.
 */
package com.ixnovia.xedutil.model.dtd;

public interface DTDItem
{

	Cardinality getCardinality();


	Object accept( DTDItemVisitor v, Object data );


}
