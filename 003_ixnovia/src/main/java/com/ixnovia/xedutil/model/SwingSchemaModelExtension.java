package com.ixnovia.xedutil.model;

/**
 * Schema extension exposing a tree model of the schema, looked up by ID.
 */
public interface SwingSchemaModelExtension extends SchemaModelExtension
{

	/**
	 * The extension ID providing the document-specific GUI 
	 * for tree representing a schema.
	 */
	public static final String ID = "swing-schema-model-extension";


	public IntrospectionTreeModel getTreeModel();


}
