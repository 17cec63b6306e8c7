/*
 * No-op DTDItemVisitor: every overload returns the data argument unchanged and does not descend
 * into container items, so subclasses override only the item types they handle.
 */
package com.ixnovia.xedutil.model.dtd;

public class DefaultDTDItemVisitor implements DTDItemVisitor
{

	public Object visit( DTDAny v, Object data )
	{
		return data;
	}


	public Object visit( DTDEmpty v, Object data )
	{
		return data;
	}


	public Object visit( DTDName v, Object data )
	{
		return data;
	}


	public Object visit( DTDPCData v, Object data )
	{
		return data;
	}


	public Object visit( DTDChoice v, Object data )
	{
		return data;
	}


	public Object visit( DTDSequence v, Object data )
	{
		return data;
	}


	public Object visit( DTDMixed v, Object data )
	{
		return data;
	}

}
