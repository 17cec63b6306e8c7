package com.ixnovia.xedutil.model.dtd;

import com.ixnovia.xedutil.model.SchemaModelExtension;

import java.util.Map;

public interface DTDSchemaExtension extends SchemaModelExtension
{

	public static final String ID = "dtd-schema-model-extension";


	/**
	 * Root element declaration of the DTD.
	 */
	DTDElement getRoot();


	/**
	 * Element declarations keyed by name.
	 */
	Map<String, DTDElement> getElements();


	/**
	 * Retrieves the element having the given name.
	 * 
	 * @param name the element name (QName)
	 * @return the element having such name, can be <code>null</code>
	 */
	DTDElement getElement( String name );


}
