/*
 * Gives access to a document's schema model and its extensions by ID.
 */
package com.ixnovia.xedutil.model;

public interface DocumentModel {

    SchemaModel getSchemaModel();

    DocumentModelExtension getExtension(String extensionID);

}
