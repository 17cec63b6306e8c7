package com.ixnovia.xedutil.model;

/**
 * Abstraction of XSD, DTD, RELAXNG etc. schema.
 */
public interface SchemaModel
{

	/**
	 * The schema type giving access to type-specific extension.
	 * 
	 * @return schema type, unique for each type
	 */
	public String getSchemaType();


	/**
	 * The public ID of schema.
	 * 
	 * @return public ID of schema
	 */
	public String getPublicId();


	/**
	 * Gives an access to a type-specific extension of this schema instance.
	 * 
	 * @param extensionID the ID of the extension
	 * @return the related schema's bean, implementing the extensions
	 */
	public SchemaModelExtension getExtension( String extensionID );


}
