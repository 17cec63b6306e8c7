/*
 * Enumerates the four declaration kinds that DTDAttribute.getDeclaration reports.
 */
package com.ixnovia.xedutil.model.dtd;

public enum AttributeDeclaration
{

	FIXED, IMPLIED, REQUIRED, VALUE

}
