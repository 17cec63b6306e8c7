/*
 * Holds the Swing component, tree extension and schema model given at construction, and returns
 * itself as the extension for one fixed ID.
 */
package com.ixnovia.xedutil.model;

import java.awt.Component;

public class DefaultDocumentModel implements DocumentModel, SwingDocumentModelExtension {
    private final Component sourceComponent;
    private final JTreeExtension treeExtension;
    private final SchemaModel schema;

    public DefaultDocumentModel(Component sourceComponent, JTreeExtension treeModel, SchemaModel schema) {
        this.sourceComponent = sourceComponent;
        this.treeExtension = treeModel;
        this.schema = schema;
    }

    public Component getSourceComponent() {
        return sourceComponent;
    }

    public SchemaModel getSchemaModel() {
        return schema;
    }

    public JTreeExtension getJTreeExtension() {
        return treeExtension;
    }

    /**
     * Any other ID yields null.
     */
    public DocumentModelExtension getExtension(String extensionID) {
        if ("swing-document-model-extension".equals(extensionID)) {
            return this;
        }
        return null;
    }
}
