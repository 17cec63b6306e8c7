/*
 * Getters for one attribute of a DTD element: name, default, declaration kind, options.
 */
package com.ixnovia.xedutil.model.dtd;

public interface DTDAttribute
{

	String getName();


	String getDefaultValue();


	AttributeDeclaration getDeclaration();


	String[] getOptions();


}
