/*
 * Marker type for objects returned from a document model's extension lookup.
 */
package com.ixnovia.xedutil.model;

public interface DocumentModelExtension {
}
