/*
 * Token named #PCDATA for character data; the private constructor makes INSTANCE the shared copy.
 */
package com.ixnovia.xedutil.model.dtd;

import com.ixnovia.ndfa.impl.TokenImpl;

public class PCDataToken extends TokenImpl
{

	public static final String ID = "#PCDATA";
	public static final PCDataToken INSTANCE = new PCDataToken();


	private PCDataToken()
	{
		super( ID );
	}

}
