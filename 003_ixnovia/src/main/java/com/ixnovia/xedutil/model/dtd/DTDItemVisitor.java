/*
 * One visit overload per content-model item type, each taking the caller's data object and
 * returning a result.
 */
package com.ixnovia.xedutil.model.dtd;

public interface DTDItemVisitor
{

	Object visit( DTDAny v, Object data );


	Object visit( DTDEmpty v, Object data );


	Object visit( DTDName v, Object data );


	Object visit( DTDPCData v, Object data );


	Object visit( DTDChoice v, Object data );


	Object visit( DTDSequence v, Object data );


	Object visit( DTDMixed v, Object data );


}
